/*
 * Mutable serializable record of one circle in the user's circle list: its identity, owner,
 * display name and icon, summary, the time of its latest share, and two int flags. The flags are
 * stored as raw numbers with no meaning enforced here and default to 0. Every member is a plain
 * get/set.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * "我的圈子"列表里的一个圈子；以 extra "newCircle" 广播，所以是 Serializable。
 */
public class MyCircle implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * The property keeps its underscore, so the accessors are getOwner_id and setOwner_id;
	 * renaming the field means renaming both.
	 */
	private String owner_id;
	private String name;
	private String headIcon;
	private String summary;
	/**
	 * Long value, 0 until set.
	 */
	private long shareTime;
	/**
	 * Raw int flag; 0 on a new object.
	 */
	private int unReadStatus;
	/**
	 * Raw int flag; 0 on a new object, with no range check.
	 */
	private int allowSendTopic;

	public MyCircle() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwner_id() {
		return owner_id;
	}

	public void setOwner_id(String owner_id) {
		this.owner_id = owner_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getShareTime() {
		return shareTime;
	}

	public void setShareTime(long shareTime) {
		this.shareTime = shareTime;
	}

	public int getUnReadStatus() {
		return unReadStatus;
	}

	public void setUnReadStatus(int unReadStatus) {
		this.unReadStatus = unReadStatus;
	}

	public int getAllowSendTopic() {
		return allowSendTopic;
	}

	public void setAllowSendTopic(int allowSendTopic) {
		this.allowSendTopic = allowSendTopic;
	}
}
