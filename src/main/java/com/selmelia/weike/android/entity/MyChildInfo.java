/*
 * Flat record of one child's profile as it is stored locally. relationship holds a ParentsType
 * code string, and ParentsType.valueOfStr turns it into the enum, giving OTHER for null or unknown
 * codes. mapType here is a plain int that defaults to 0, unlike LoginedUser's, which starts at
 * 100.
 */
package com.selmelia.weike.android.entity;

/**
 * 本地保存的孩子详情。
 */
public class MyChildInfo {
	private String childHead;
	private String childName;
	private String weikeCode;
	private String relationship; // ParentsType 的代码
	private int mapType;

	public String getChildHead() {
		return childHead;
	}

	public void setChildHead(String childHead) {
		this.childHead = childHead;
	}

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}

	public String getWeikeCode() {
		return weikeCode;
	}

	public void setWeikeCode(String weikeCode) {
		this.weikeCode = weikeCode;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}
}
