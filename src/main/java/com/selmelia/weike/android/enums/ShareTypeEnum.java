/*
 * The values 1, 6 and 7 differ from the ordinals 0 to 2, so convert with getValue() and never with
 * ordinal().
 */
package com.selmelia.weike.android.enums;

/**
 * 分享类型。班级圈另有 8（视频）和 9（投票）两种，没有对应的常量。
 */
public enum ShareTypeEnum {
	/**
	 * 普通分享（文字、图片、语音）
	 */
	SHARE(1),
	/**
	 * 文档分享
	 */
	DOC(6),
	/**
	 * 链接分享
	 */
	WEB(7);

	private final int value;

	ShareTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
