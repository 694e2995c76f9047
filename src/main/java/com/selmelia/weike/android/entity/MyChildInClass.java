/*
 * Plain pair of a class id and a class name for one class a child belongs to, both null until set.
 */
package com.selmelia.weike.android.entity;

/**
 * 孩子所在的一个班级。
 */
public class MyChildInClass {
	private String classId;
	private String className;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
