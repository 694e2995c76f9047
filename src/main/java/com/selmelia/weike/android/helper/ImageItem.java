package com.selmelia.weike.android.helper;

/**
 * 相册中选中的一张图片。
 */
public class ImageItem {
	/**
	 * 图片的本地路径
	 */
	public String imagePath;
}
