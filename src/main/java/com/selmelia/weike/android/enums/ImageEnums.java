package com.selmelia.weike.android.enums;

/**
 * 图片的尺寸/形状规格，BitmapUtils 和 SyncImageLoader 按它选择默认图和处理方式。
 */
public enum ImageEnums {
	/**
	 * 小头像，圆形
	 */
	AVATAR_SMALL_C,
	/**
	 * 小头像，5px 圆角
	 */
	AVATAR_SMALL_5R,
	/**
	 * 班级头像
	 */
	AVATAR_SMALL_CLASS,
	/**
	 * 首页轮播图
	 */
	BANNER_M,
	/**
	 * 大图（启动页）
	 */
	IMAGE_L,
	/**
	 * 普通图片
	 */
	IMAGE_N;
}
