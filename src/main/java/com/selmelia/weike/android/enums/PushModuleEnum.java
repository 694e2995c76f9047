/*
 * Values skip 2, so never derive one from ordinal(): VIVO's ordinal is 3 but its value is 4.
 */
package com.selmelia.weike.android.enums;

/**
 * 推送通道，getValue() 作为 /push/bind.htm 的 "pushType"。
 */
public enum PushModuleEnum {
	GETUI(0),
	HUAWEI(1),
	OPPO(3),
	VIVO(4);

	private final int value;

	PushModuleEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
