package com.selmelia.weike.android;

/**
 * 运行时的全局值，在应用启动时设置。
 */
public class AppConstants {
	/** 屏幕宽度（像素） */
	public static int screenWidth;
	/** 应用版本名，作为网页请求头 "wkver" 发送 */
	public static String appVersion;
}
