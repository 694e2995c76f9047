/*
 * Mutable record of a remembered login. Unlike LoginedUser it does not implement Serializable, so
 * it cannot be Java-serialized or put into an intent extra as it is. loginMode is a bare int with
 * no range check and defaults to 0.
 */
package com.selmelia.weike.android.entity;

/**
 * 保存的登录记录：用户名、密码、是否自动登录和登录方式。
 */
public class LoginUser {
	private String username;
	private String password;
	private boolean autoLogin;
	private int loginMode;

	public LoginUser() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public int getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(int loginMode) {
		this.loginMode = loginMode;
	}
}
