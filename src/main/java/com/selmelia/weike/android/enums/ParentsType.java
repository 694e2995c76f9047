/*
 * Seven relationship constants, each with fixed display text. Lookup by code goes through
 * valueOfStr, which never throws, unlike Enum.valueOf.
 */
package com.selmelia.weike.android.enums;

/**
 * 家长与孩子的关系。代码就是常量名（例如 "MOTHER"），以 "relationship" 和服务器交换，
 * 以 "type_val" 和关系选择页交换；getDescription() 是显示的文字。
 */
public enum ParentsType {
	FATHER("爸爸"),
	MOTHER("妈妈"),
	GRANDFATHER("爷爷"),
	GRANDMOTHER("奶奶"),
	MATERNAL_GRANDFATHER("外公"),
	MATERNAL_GRANDMOTHER("外婆"),
	OTHER("其他");

	private final String description;

	ParentsType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * 按代码（常量名，区分大小写）查找；null、"" 或无法识别的代码返回 OTHER，不返回 null。
	 */
	public static ParentsType valueOfStr(String code) {
		// Linear scan comparing name() with equals, so "mother" does not match MOTHER and ends up
		// as OTHER.
		for (ParentsType type : values()) {
			if (type.name().equals(code)) {
				return type;
			}
		}
		return OTHER;
	}
}
