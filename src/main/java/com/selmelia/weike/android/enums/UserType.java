/*
 * getValue() runs from 1 to 3, one more than ordinal(); JSON uses the names and the server field
 * uses the number.
 */
package com.selmelia.weike.android.enums;

/**
 * 用户类型。getValue() 作为 "ownerType" 发给服务器；fastjson 按常量名读写。
 */
public enum UserType {
	TEACHER(1),
	PARENT(2),
	STUDENT(3);

	private final int value;

	UserType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
