/*
 * Mutable record of one class-circle share: text, picture and sound references, an optional
 * document and vote, the target groups, and scheduling. Every member is a plain get/set with no
 * checks, so int codes such as shareType, status or sendType keep whatever value is set, and unset
 * fields stay null, 0 or false. Java serialization writes the whole graph, including the nested
 * Vote and its option list, so that list must also be serializable when the share is put into an
 * intent extra.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 班级圈分享，由 NewShareService 发送（extra "share"，广播 extra "groupShare"）。
 * shareType：1 普通，6 文档，8 视频，9 投票。
 */
public class GroupShare implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; nothing here creates an id.
	 */
	private String id;
	private String groupId; // 逗号分隔的群组 id
	private int type; // 本地存储的分类
	private String words;
	private String pics; // 逗号分隔的本地图片路径
	private String picsTip;
	private String sounds;
	/**
	 * Plain int, 0 when no sound length was set.
	 */
	private int timeLength;
	private int shareType;
	/**
	 * Raw int status with no range check; it is 0 on a new object.
	 */
	private int status;
	/**
	 * Long timestamp, 0 until setCreationTime is called.
	 */
	private long creationTime;
	private int sendType; // 0 立即发送，1 定时发送
	/**
	 * Paired with sendType, which marks whether the share is sent now or scheduled; as a long it
	 * stays 0 when never set.
	 */
	private long sendTime;
	/**
	 * Stored as an int, not a boolean, so any number can be set here.
	 */
	private int signSwitch;
	/**
	 * Kept as a String, not a flag, so callers compare its text.
	 */
	private String urgent;
	private String docId;
	private String docName;
	/**
	 * Text kept beside the structured vote below; nothing here keeps the two in step.
	 */
	private String voteText;
	/**
	 * Stays null until setVote is called; Vote implements Serializable, so it travels with the
	 * share.
	 */
	private Vote vote;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public String getPics() {
		return pics;
	}

	public void setPics(String pics) {
		this.pics = pics;
	}

	public String getPicsTip() {
		return picsTip;
	}

	public void setPicsTip(String picsTip) {
		this.picsTip = picsTip;
	}

	public String getSounds() {
		return sounds;
	}

	public void setSounds(String sounds) {
		this.sounds = sounds;
	}

	public int getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(int timeLength) {
		this.timeLength = timeLength;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getSignSwitch() {
		return signSwitch;
	}

	public void setSignSwitch(int signSwitch) {
		this.signSwitch = signSwitch;
	}

	public String getUrgent() {
		return urgent;
	}

	public void setUrgent(String urgent) {
		this.urgent = urgent;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getVoteText() {
		return voteText;
	}

	public void setVoteText(String voteText) {
		this.voteText = voteText;
	}

	public Vote getVote() {
		return vote;
	}

	public void setVote(Vote vote) {
		this.vote = vote;
	}
}
