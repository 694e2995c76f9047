/*
 * Plain serializable holder for one class the logged-in user belongs to, an id and a display name;
 * LoginedUser keeps a list of these.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 登录用户所在的一个班级。
 */
public class Clazz implements Serializable {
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
