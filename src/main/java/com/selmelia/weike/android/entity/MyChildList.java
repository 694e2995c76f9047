/*
 * One row of a parent's child list: the owning user id, child id, name and avatar address. All
 * four are plain strings with no defaults, so a row built without setters holds only nulls.
 */
package com.selmelia.weike.android.entity;

/**
 * 家长的孩子列表中的一行。
 */
public class MyChildList {
	private String userId;
	private String childId;
	private String childName;
	private String avatarUrl;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getChildId() {
		return childId;
	}

	public void setChildId(String childId) {
		this.childId = childId;
	}

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
