package com.selmelia.weike.android.enums;

/**
 * 首页消息类型。getValue() 放在广播 extra "new_msg" 里，也作为首页消息表的类型。
 */
public enum NewMsgTypeEnum {
	/**
	 * 班级圈
	 */
	BANJIQUAN(1),
	/**
	 * 孩子报告
	 */
	REPORT(2),
	/**
	 * 从本地数据刷新首页列表
	 */
	LOCAL_REFRESH(3);

	private final int value;

	NewMsgTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
