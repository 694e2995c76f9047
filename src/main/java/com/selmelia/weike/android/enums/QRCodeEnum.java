package com.selmelia.weike.android.enums;

/**
 * 扫描到的二维码类型（二维码地址的参数 "qrcodeType"）。参数值就是常量名，例如 qrcodeType=CLAZZ；
 * 没有该参数时按 "0" 处理，和其它无法识别的值一样归为 OTHER（在网页中打开）。
 */
public enum QRCodeEnum {
	/**
	 * 订阅号登录
	 */
	SUBSCRIPTION_LOGIN,
	/**
	 * 绑定订阅号
	 */
	SUBSCRIPTION_BIND,
	/**
	 * 电脑端登录
	 */
	PC_LOGIN,
	USER,
	CIRCLE,
	CLAZZ,
	/**
	 * 群聊
	 */
	GROUP_CHAT,
	/**
	 * 其它，在网页中打开
	 */
	OTHER;

	/**
	 * 按常量名查找（区分大小写）；null、"0" 或无法识别的值返回 OTHER，不返回 null。
	 */
	public static QRCodeEnum valueOfStr(String code) {
		for (QRCodeEnum type : values()) {
			if (type.name().equals(code)) {
				return type;
			}
		}
		return OTHER;
	}
}
