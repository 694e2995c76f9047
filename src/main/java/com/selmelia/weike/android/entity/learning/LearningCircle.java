/*
 * Mutable serializable record of one learning-circle post: its author, text, pictures, sounds, an
 * attached document, a web link card, timing, type and status, plus comment and praise data. Each
 * media kind is held twice, once for display or local paths and once for the stored upload paths,
 * and the two are never kept in step by this class. Comments and praises also appear twice, as
 * strings and as untyped lists. Every member is a plain get/set; ints default to 0, booleans to
 * false and references to null.
 */
package com.selmelia.weike.android.entity.learning;

import java.io.Serializable;
import java.util.List;

/**
 * 学习圈的一条分享；以 extra "learningCircle" 传给发送服务，所以是 Serializable。
 * pics 为显示用的地址或本地路径，pictures 为上传后的存储路径；sounds / soundVoices 同理。
 */
public class LearningCircle implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	/**
	 * Kept apart from userId; nothing here makes the two equal.
	 */
	private String ownerUserId;
	private String realName;
	private String headIconUrl;
	/**
	 * Free text, null until set.
	 */
	private String words;
	private String pics;
	/**
	 * Filled separately from pics; a post can hold one without the other.
	 */
	private String pictures;
	private String picsTip;
	private String sounds;
	/**
	 * Filled separately from sounds, in the same way that pictures is filled separately from pics.
	 */
	private String soundVoices;
	/**
	 * Plain int, 0 when no sound is attached.
	 */
	private int timeLength;
	private String docId;
	private String docName;
	/**
	 * Raw int code; 0 when no document type was set.
	 */
	private int docType;
	/**
	 * A String rather than a number, so any arithmetic on it needs parsing first.
	 */
	private String docSize;
	private String docPath;
	private String webCoverPic;
	private String webTitle;
	private String webRemark;
	private String webUrl;
	private String webParam;
	/**
	 * Long timestamp, 0 until setCreationTime is called.
	 */
	private long creationTime;
	/**
	 * Raw int; compare it with ShareTypeEnum.getValue(), for example 6 for DOC, never with
	 * ordinal().
	 */
	private int shareType;
	/**
	 * Raw int with no range check; 0 on a new object.
	 */
	private int status;
	private String commentData;
	private String praiseData;
	/**
	 * Wildcard list with an unknown element type: through this type only null can be added, so
	 * callers replace the list with the setter or cast it. For Java serialization of the post to
	 * work, the list and its elements must be serializable.
	 */
	private List<?> commentList;
	/**
	 * Same rules as commentList: unknown element type, held by reference, and it must be
	 * serializable for the post to travel as an extra.
	 */
	private List<?> praiseList;
	private boolean localData; // true 表示本地新建、尚未从服务器刷新

	/**
	 * Explicit no-argument constructor that sets nothing, leaving every field at its default.
	 */
	public LearningCircle() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getHeadIconUrl() {
		return headIconUrl;
	}

	public void setHeadIconUrl(String headIconUrl) {
		this.headIconUrl = headIconUrl;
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

	public String getPictures() {
		return pictures;
	}

	public void setPictures(String pictures) {
		this.pictures = pictures;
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

	public String getSoundVoices() {
		return soundVoices;
	}

	public void setSoundVoices(String soundVoices) {
		this.soundVoices = soundVoices;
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

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public int getDocType() {
		return docType;
	}

	public void setDocType(int docType) {
		this.docType = docType;
	}

	public String getDocSize() {
		return docSize;
	}

	public void setDocSize(String docSize) {
		this.docSize = docSize;
	}

	public String getDocPath() {
		return docPath;
	}

	public void setDocPath(String docPath) {
		this.docPath = docPath;
	}

	public String getWebCoverPic() {
		return webCoverPic;
	}

	public void setWebCoverPic(String webCoverPic) {
		this.webCoverPic = webCoverPic;
	}

	public String getWebTitle() {
		return webTitle;
	}

	public void setWebTitle(String webTitle) {
		this.webTitle = webTitle;
	}

	public String getWebRemark() {
		return webRemark;
	}

	public void setWebRemark(String webRemark) {
		this.webRemark = webRemark;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getWebParam() {
		return webParam;
	}

	public void setWebParam(String webParam) {
		this.webParam = webParam;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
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

	public String getCommentData() {
		return commentData;
	}

	public void setCommentData(String commentData) {
		this.commentData = commentData;
	}

	public String getPraiseData() {
		return praiseData;
	}

	public void setPraiseData(String praiseData) {
		this.praiseData = praiseData;
	}

	public List<?> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<?> commentList) {
		this.commentList = commentList;
	}

	public List<?> getPraiseList() {
		return praiseList;
	}

	public void setPraiseList(List<?> praiseList) {
		this.praiseList = praiseList;
	}

	public boolean isLocalData() {
		return localData;
	}

	public void setLocalData(boolean localData) {
		this.localData = localData;
	}
}
