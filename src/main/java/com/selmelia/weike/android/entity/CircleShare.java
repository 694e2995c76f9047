/*
 * Serializable holder for one circle topic: text, pictures, sound and its length, document and
 * link references, type flags, send status and creation time. It has no logic beyond its getters
 * and setters; each field holds whatever value was last set, or the Java default.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * "我的圈子"里的一条话题，由 TopicService 发送（extra "share"）。
 */
public class CircleShare implements Serializable {
	/**
	 * A fixed value keeps previously serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String circleId;
	private String ownerUserId;
	private String realName;
	private String words;
	private String pics; // 逗号分隔的图片（本地路径，上传后为存储路径）
	private String picsTip;
	private String sounds;
	/**
	 * A plain int, 0 until set; this class attaches no unit to it.
	 */
	private int timeLength;
	private String docId;
	private String title;
	private String remark;
	private String linkUrl;
	private String publicId;
	private String squarePic;
	/**
	 * shareType and signSwitch are unchecked int codes that default to 0.
	 */
	private int shareType;
	private int signSwitch;
	private int status; // ShareStatusEnum 的值
	/**
	 * Wide enough for epoch milliseconds; it stays 0 until setCreationTime is called.
	 */
	private long creationTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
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

	/**
	 * Stored exactly as given, so the caller must supply the comma-separated form described on the
	 * field.
	 */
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

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getPublicId() {
		return publicId;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getSquarePic() {
		return squarePic;
	}

	public void setSquarePic(String squarePic) {
		this.squarePic = squarePic;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public int getSignSwitch() {
		return signSwitch;
	}

	public void setSignSwitch(int signSwitch) {
		this.signSwitch = signSwitch;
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
}
