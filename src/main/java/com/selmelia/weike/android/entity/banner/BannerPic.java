/*
 * One carousel image with its click target and an int sequence used for ordering; nothing here
 * sorts or validates, so sequence is 0 when not set.
 */
package com.selmelia.weike.android.entity.banner;

/**
 * 首页轮播图：图片地址、点击链接和排序号。
 */
public class BannerPic {
	private String imgUrl;
	private String clickUrl;
	private int sequence;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
