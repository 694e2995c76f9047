/*
 * Holds editable account fields copied from a LoginedUser, turning its sex name into a numeric
 * code. initAccount fills the fields, and getSexStr turns the code back into the same text it
 * recognised.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 个人信息编辑用的账号资料（昵称、性别、手机号），从登录用户复制而来。
 * 以 extra "account_str" 传给绑定手机、设置密码页面，所以是 Serializable。
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String SEX_MALE = "男";
	private static final String SEX_FEMALE = "女";

	private String nickname;
	private int sex; // 1 男，2 女，0 未知
	private String phone;

	public Account() {
	}

	/**
	 * 从登录用户复制昵称、性别和手机号。性别名称 "男" 记为 1，"女" 记为 2，其它记为 0。
	 */
	public void initAccount(LoginedUser user) {
		this.nickname = user.getNickName();
		this.phone = user.getPhone();
		if (SEX_MALE.equals(user.getSexName())) {
			this.sex = 1;
		} else if (SEX_FEMALE.equals(user.getSexName())) {
			this.sex = 2;
		} else {
			// Any other name, including null, resets the code to 0, so an earlier value is not
			// kept.
			this.sex = 0;
		}
	}

	/**
	 * 性别的显示文字：1 为 "男"，2 为 "女"，其它为 ""。
	 */
	public String getSexStr() {
		if (sex == 1) {
			return SEX_MALE;
		}
		if (sex == 2) {
			return SEX_FEMALE;
		}
		// Unrecognised codes, such as 0 or 3, display as an empty string.
		return "";
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
