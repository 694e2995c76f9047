/*
 * Here ordinal() equals getValue() for every constant (0 to 3), but stored codes should still go
 * through getValue().
 */
package com.selmelia.weike.android.enums;

/**
 * 分享的发送状态。
 */
public enum ShareStatusEnum {
	/**
	 * 发送中
	 */
	ING(0),
	SUCCESS(1),
	FAILURE(2),
	/**
	 * 含敏感词，被拒绝
	 */
	SENSITIVE(3);

	private final int value;

	ShareStatusEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
