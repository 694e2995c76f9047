/*
 * Serializable id and name of one child; LoginedUser holds a list of these, and they must
 * serialize along with the user.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 登录家长的一个孩子。
 */
public class Student implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
