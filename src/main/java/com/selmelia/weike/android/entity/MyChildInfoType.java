/*
 * Pairs a child's stored details with the list of classes that child is in. Both fields start
 * null; the list getter returns the stored list itself, without defaulting or copying.
 */
package com.selmelia.weike.android.entity;

import java.util.List;

/**
 * 孩子详情和孩子所在班级列表。
 */
public class MyChildInfoType {
	private MyChildInfo myChildInfo;
	private List<MyChildInClass> myChildInClassList;

	public MyChildInfoType() {
	}

	public MyChildInfo getMyChildInfo() {
		return myChildInfo;
	}

	public void setMyChildInfo(MyChildInfo myChildInfo) {
		this.myChildInfo = myChildInfo;
	}

	public List<MyChildInClass> getMyChildInClassList() {
		return myChildInClassList;
	}

	public void setMyChildInClassList(List<MyChildInClass> myChildInClassList) {
		this.myChildInClassList = myChildInClassList;
	}
}
