/*
 * Per-user backend address and region, filled with defaults when the object is constructed and
 * changed afterwards only through the setters.
 */
package com.selmelia.weike.android.entity;

import com.selmelia.weike.android.util.AreaPackageConfig;

import java.io.Serializable;

/**
 * 登录用户的站点配置：接口根地址和地区 id。
 * 默认的接口根地址取 JVM 属性 "weike.backend"（没有时为 http://127.0.0.1:8080，末尾不带 "/"），
 * 默认地区取 AreaPackageConfig.getDefaultRegion()。随 LoginedUser 一起序列化，所以是 Serializable。
 */
public class WebsiteConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String BACKEND_PROPERTY = "weike.backend";
	private static final String DEFAULT_BACKEND = "http://127.0.0.1:8080";

	/**
	 * The system property is read once for each new object; setting it later does not change an
	 * existing config, and setEtohUrl overrides it.
	 */
	private String etohUrl = System.getProperty(BACKEND_PROPERTY, DEFAULT_BACKEND);
	/**
	 * Whatever AreaPackageConfig.getDefaultRegion() returns at construction time is stored as it
	 * is.
	 */
	private String regionId = AreaPackageConfig.getDefaultRegion();

	public String getEtohUrl() {
		return etohUrl;
	}

	public void setEtohUrl(String etohUrl) {
		this.etohUrl = etohUrl;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}
}
