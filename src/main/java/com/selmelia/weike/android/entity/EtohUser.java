/*
 * Holds only a user id string; the no-argument constructor leaves it null until setUserId is
 * called.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 用户名片；以 extra（"userinfo"、"etohUser"）传递，所以是 Serializable。
 */
public class EtohUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;

	public EtohUser() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
