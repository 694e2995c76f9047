/*
 * Two plain strings, a picture address and a link, both null until set; their format is not
 * checked here.
 */
package com.selmelia.weike.android.entity;

/**
 * 节假日启动页：图片地址和广告链接。
 */
public class StartData {
	private String picUrl;
	private String initUrl;

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getInitUrl() {
		return initUrl;
	}

	public void setInitUrl(String initUrl) {
		this.initUrl = initUrl;
	}
}
