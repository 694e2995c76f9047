/*
 * Holds one row of the study_work_recommend table as a serializable bean and turns it into Android
 * ContentValues for writing. The public String constants are the column keys. Setters fill the
 * fields, and toContentValues then reads every stored field through those keys. A few fields hold
 * only in-memory state and never reach the ContentValues map, so they do not survive a trip
 * through the table.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

import java.io.Serializable;

public class StudyBaoFast implements Serializable {
	/**
	 * Fixed serialization id; changing it makes instances serialized with the old id fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1384651570061869111L;

	/**
	 * Every column constant below is used as a key in toContentValues, so renaming one changes the
	 * column the value is written under.
	 */
	public static final String TABLE_NAME = "study_work_recommend";

	public static final String APP_ID = "app_id";
	public static final String OWNER_USER_ID = "owner_user_id";
	public static final String APP_NAME = "app_name";
	public static final String APP_LOGO = "app_logo";
	public static final String APP_URL = "app_url";
	public static final String APP_PACKAGE = "app_package";
	public static final String REMARK = "remark";

	public static final String INIT_TYPE = "init_type";
	public static final String IS_OAUTH = "is_oauth";
	public static final String APP_FIXED_VALUE = "app_fixed_value";
	public static final String LOGIN_PARAM = "login_param";

	/**
	 * This is the key for the field named code, not appCode, so match fields to columns through
	 * toContentValues rather than by name.
	 */
	public static final String APP_CODE = "app_code";
	public static final String DOWNLOAD_URL = "download_url";
	public static final String FEE_TYPE = "fee_type";
	public static final String CATEGORY_ID = "category_id";
	public static final String INFO_URL = "info_url";
	public static final String EXPERIENCE_PERMIT = "experience_permit";

	public static final String DISPLAY_ORDER = "display_order";

	public static final String BAR_COLOR = "bar_color";
	public static final String BAR_HIDDEN = "bar_hidden";
	public static final String CUSTOM_BACK = "custom_back";

	public static final String UNSUPPORT_SYSTEM_VERSION = "unsupport_system_version";

	public static final String HOME_PAGE = "home_page";

	private String appId;
	private String ownerUserId;
	private String appName;
	private String appLogo;
	private String appUrl;
	private String downloadUrl;
	private String appPackage;
	private String remark;

	private int initType;
	/**
	 * Kept as an int and stored as-is, unlike barHidden and customBack, which are booleans
	 * converted to 1 or 0.
	 */
	private int isOAuth;
	private String appFixedValue;
	private String loginParam;

	private String code;
	private int categoryId;
	private int feeType;
	private int experiencePermit;
	private String infoUrl;
	private int displayOrder;

	/**
	 * Written as 1 or 0 by toContentValues; whoever reads the column back has to turn the int into
	 * a boolean again.
	 */
	private boolean barHidden;
	/** 标题颜色 */
	private String barColor;
	/**
	 * Read through isSetup and written through setIsSetup; toContentValues skips it, so it lives
	 * only on this object and its serialized form.
	 */
	private boolean isSetup;
	private boolean customBack;

	private String unSupportSystemVersion;
	private int homePage;

	private int resId;// 应用的图标，这个属性没有存入数据库
	/**
	 * Like resId, number and subApps are absent from toContentValues and exist only on this
	 * object.
	 */
	private int number;
	private String[] subApps;

	/**
	 * Builds a new map on each call, with one entry per column constant. Null String fields are
	 * put as null values rather than left out. The two booleans become ints: for example,
	 * barHidden true and customBack false give bar_hidden=1 and custom_back=0.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put(APP_ID, appId);
		values.put(OWNER_USER_ID, ownerUserId);
		values.put(APP_NAME, appName);
		values.put(APP_LOGO, appLogo);
		values.put(APP_URL, appUrl);
		values.put(DOWNLOAD_URL, downloadUrl);
		values.put(APP_PACKAGE, appPackage);
		values.put(REMARK, remark);

		values.put(INIT_TYPE, initType);
		values.put(IS_OAUTH, isOAuth);
		values.put(APP_FIXED_VALUE, appFixedValue);
		values.put(LOGIN_PARAM, loginParam);

		// The code field goes under APP_CODE, the one place where the field name and the column
		// name differ.
		values.put(APP_CODE, code);
		values.put(FEE_TYPE, feeType);
		values.put(CATEGORY_ID, categoryId);
		values.put(INFO_URL, infoUrl);
		values.put(EXPERIENCE_PERMIT, experiencePermit);

		values.put(DISPLAY_ORDER, displayOrder);

		values.put(BAR_COLOR, barColor);
		// Converted explicitly because the map stores this flag as an integer, not as a boolean.
		values.put(BAR_HIDDEN, barHidden ? 1 : 0);
		values.put(CUSTOM_BACK, customBack ? 1 : 0);

		values.put(UNSUPPORT_SYSTEM_VERSION, unSupportSystemVersion);
		values.put(HOME_PAGE, homePage);

		return values;
	}

	public String[] getSubApps() {
		return subApps;
	}

	/**
	 * Stores the caller's array reference, so later changes to that array show through getSubApps.
	 */
	public void setSubApps(String[] subApps) {
		this.subApps = subApps;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isSetup() {
		return isSetup;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Pairs with isSetup; the setter name keeps the Is prefix while the getter has none.
	 */
	public void setIsSetup(boolean isSetup) {
		this.isSetup = isSetup;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public void setInitType(int initType) {
		this.initType = initType;
	}

	public void setIsOAuth(int isOAuth) {
		this.isOAuth = isOAuth;
	}

	public void setAppFixedValue(String appFixedValue) {
		this.appFixedValue = appFixedValue;
	}

	public void setLoginParam(String loginParam) {
		this.loginParam = loginParam;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLoginParam() {
		return loginParam;
	}

	public int getInitType() {
		return initType;
	}

	public int getIsOAuth() {
		return isOAuth;
	}

	public String getAppFixedValue() {
		return appFixedValue;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppLogo() {
		return appLogo;
	}

	public void setAppLogo(String appLogo) {
		this.appLogo = appLogo;
	}

	public boolean isBarHidden() {
		return barHidden;
	}

	public void setBarHidden(boolean barHidden) {
		this.barHidden = barHidden;
	}

	public String getBarColor() {
		return barColor;
	}

	public void setBarColor(String barColor) {
		this.barColor = barColor;
	}

	public boolean isCustomBack() {
		return customBack;
	}

	public void setCustomBack(boolean customBack) {
		this.customBack = customBack;
	}

	public int getFeeType() {
		return feeType;
	}

	public void setFeeType(int feeType) {
		this.feeType = feeType;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}

	public int getExperiencePermit() {
		return experiencePermit;
	}

	public void setExperiencePermit(int experiencePermit) {
		this.experiencePermit = experiencePermit;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getUnSupportSystemVersion() {
		return unSupportSystemVersion;
	}

	public void setUnSupportSystemVersion(String unSupportSystemVersion) {
		this.unSupportSystemVersion = unSupportSystemVersion;
	}

	public int getHomePage() {
		return homePage;
	}

	public void setHomePage(int homePage) {
		this.homePage = homePage;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

}
