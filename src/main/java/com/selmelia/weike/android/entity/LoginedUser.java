/*
 * Session data for the signed-in account, kept as plain properties with a few getters that repair
 * missing values. getClassList, getChildList and getWebsiteConfig replace a null left by a setter
 * with a new empty value when they are read, so callers never need a null check. getHeadIcon turns
 * null into an empty string only in what it returns and leaves the field null. Both lists are
 * handed out by reference, so edits made through them change this object and are persisted only
 * when the user is saved again.
 */
package com.selmelia.weike.android.entity;

import com.selmelia.weike.android.enums.UserType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 当前登录的用户（会话）。由 ApplicationConfigHelper 以 JSON 保存，也以 extra "loginedUser" 传给各个服务，所以是
 * Serializable。新建的对象是未登录的空用户：login 为 false，站点配置取默认配置，班级和孩子列表为空。
 */
public class LoginedUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean login; // 由 LoginModel 在登录成功后置为 true
	private String userId;
	private String username;
	/**
	 * Held as given; nothing here transforms it.
	 */
	private String password;
	private String ticket;
	private int mapType = 100; // 地区代码
	private String sequence; // 用户号，用作登录名
	/**
	 * Null on a new object until set.
	 */
	private UserType userType;
	private String nickName;
	private String sexName;
	private String headIcon;
	/**
	 * Null until set; no format is checked.
	 */
	private String phone;
	private int passwordSet; // 0 表示已设置登录密码
	private List<Clazz> classList = new ArrayList<Clazz>();
	private List<Student> childList = new ArrayList<Student>();
	private WebsiteConfig websiteConfig;

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSexName() {
		return sexName;
	}

	public void setSexName(String sexName) {
		this.sexName = sexName;
	}

	/**
	 * 头像地址；没有头像时为 ""（不返回 null）。
	 */
	public String getHeadIcon() {
		// Example: with headIcon never set, this returns "" while the field itself stays null.
		return headIcon == null ? "" : headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getPasswordSet() {
		return passwordSet;
	}

	public void setPasswordSet(int passwordSet) {
		this.passwordSet = passwordSet;
	}

	/**
	 * 班级列表本身（不是副本），不为 null。
	 */
	public List<Clazz> getClassList() {
		// A setter may have stored null; a fresh empty list is created here and kept in the field,
		// so later calls return the same list.
		if (classList == null) {
			classList = new ArrayList<Clazz>();
		}
		return classList;
	}

	public void setClassList(List<Clazz> classList) {
		this.classList = classList;
	}

	/**
	 * 孩子列表本身（不是副本），不为 null：调用方直接从中删除孩子，然后再保存用户。
	 */
	public List<Student> getChildList() {
		// Same repair as for the class list; removals made through the returned list show up in
		// this object immediately.
		if (childList == null) {
			childList = new ArrayList<Student>();
		}
		return childList;
	}

	public void setChildList(List<Student> childList) {
		this.childList = childList;
	}

	/**
	 * 站点配置；还没有设置时为默认配置（见 WebsiteConfig），不为 null。
	 */
	public WebsiteConfig getWebsiteConfig() {
		// The WebsiteConfig is created at this moment, so it reads the backend system property
		// now; a property changed afterwards does not affect the config that is already stored.
		if (websiteConfig == null) {
			websiteConfig = new WebsiteConfig();
		}
		return websiteConfig;
	}

	public void setWebsiteConfig(WebsiteConfig websiteConfig) {
		this.websiteConfig = websiteConfig;
	}
}
