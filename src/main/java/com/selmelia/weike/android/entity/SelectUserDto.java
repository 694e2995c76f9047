/*
 * Plain bean for one switchable identity under an account. sequence is an int here, while
 * LoginedUser keeps sequence as a String, so copying between them needs a conversion such as
 * String.valueOf. isSync defaults to 0, and any value other than 1 means not synced.
 */
package com.selmelia.weike.android.entity;

import com.selmelia.weike.android.enums.UserType;

/**
 * 账号下可切换的一个身份；由 fastjson 从 JSON 数组解析，isSync 为 1 表示已同步。
 */
public class SelectUserDto {
	private String userId;
	private int sequence;
	private String password;
	private UserType userType;
	private int isSync;

	public SelectUserDto() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public int getIsSync() {
		return isSync;
	}

	public void setIsSync(int isSync) {
		this.isSync = isSync;
	}
}
