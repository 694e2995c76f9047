/*
 * Every per-build setting here is chosen from the area type read out of the string resource
 * R.string.areaType. getCurrentEnum turns that string into an AreaTypeEnum once and caches it, and
 * the flag, name, URL and number getters switch on that cached value, with ENGLISH the only case
 * named in any switch. The drawable getters instead join a fixed prefix to the raw area-type
 * string and look the result up by name, so each build must ship drawables named to match. App ids
 * are read straight from string resources and do not depend on the enum.
 */
package com.selmelia.weike.android.util;

import android.content.Context;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.AreaTypeEnum;

import java.util.Date;

public class AreaPackageConfig {
	
	//获取logo的pre
	private static final String LOGO_PRE = "icon_";
	//获取notification的pre
	private static final String NOTIFY_PRE = "notification_";
	//获取main_background的pre
	private static final String MAIN_BG_PRE = "welcome_";

    //获取loginLogo的pre
    private static final String LOGIN_LOGO_PRE = "logo_login_";

    //获取emailLogo的pre
    private static final String EMAIL_LOGO_PRE = "logo_email_";

    //获取aboutLogo的pre
    private static final String ABOUT_PRE = "about_";

    /**
     * Cached result of getCurrentEnum, filled on the first call and reused for the rest of the
     * process; every switch-based getter below reads it through getCurrentEnum rather than
     * directly.
     */
    private static AreaTypeEnum currentEnum;
    
    public static AreaTypeEnum getCurrentEnum() {
    	// Lazy initialisation: the resource read and enum conversion run only while the cache is
    	// still null.
    	if (currentEnum== null) {
    		currentEnum = AreaTypeEnum.getAreaType(AreaPackageConfig.getAreaType());
		}
    	
		return currentEnum;
	}
    public static String getAreaType(){
        // Uses the application's resources, so no caller Context is needed; the same string is
        // both the enum key and the suffix of the drawable names built below.
        return AppApplication.getApplication().getResources().getString(R.string.areaType);
    }

    /** 默认地区编码 */
    public static String getDefaultRegion() {
        // This and the other switches that have only a default branch return one constant for
        // every area type; the call to getCurrentEnum still forces the cache to load.
        switch (getCurrentEnum()) {
            default:
                return "000000";
        }
    }
    public static boolean isGuanKong() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    public static boolean registerControl() {
        switch (getCurrentEnum()) {
            default:
                return true;
        }
    }
    public static boolean isShowSwitchModeView() {
        switch (getCurrentEnum()) {
            // ENGLISH is the one area type that shows the switch-mode view; every other type falls
            // to default and gets false.
            case ENGLISH:
                return true;
            default:
                return false;
        }
    }
    public static boolean isCmcc() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    public static boolean isShowSchoolLaunch() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    /** 找回密码页控制 */
    public static boolean findPwdControl() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    /** 修改密码页控制 */
    public static boolean modifyPwdControl() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    /** 弱化密码修改页面 */
    public static boolean weakenPwdControl() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    public static int getLogo(Context context){
        // Looks up a drawable named LOGO_PRE plus the area type, so area type X gives icon_X;
        // getIdentifier returns 0 when no such drawable exists, so callers get 0 rather than an
        // exception.
        return context.getResources().getIdentifier(
                LOGO_PRE + getAreaType(), "drawable", context.getPackageName());
    }
    public static int getNotificationIcon(Context context){
        // Same name-based lookup with the notification_ prefix; the result is 0 if that drawable
        // is not in the build.
        return context.getResources().getIdentifier(
                NOTIFY_PRE + getAreaType(), "drawable", context.getPackageName());

    }
    /** 是否显示 学习社区 */
    public static boolean isShowLearningCircle() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    /** 是否显示：微课圈 */
    public static boolean isShowCircle(){
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    /** 是否显示 我的收藏 页面 */
    public static boolean isShowCollection() {
        switch (getCurrentEnum()) {
            default:
                return false;
        }
    }
    /** 是否显示 GATEWAY 页面 */
    public static boolean isShowGatewayActivity(){
        switch (getCurrentEnum()){
                default:
                return false;
        }
    }
    /** app简称 */
    public static String getAppShortName() {
        switch (getCurrentEnum()) {
            default:
                return "易说英语";
        }
    }
    /** 聊天界面显示前缀 */
    public static String getFriendPrefix() {
        switch (getCurrentEnum()) {
            default:
                return "易说";
        }
    }
    /** app号称 */
    public static String getAppShortNumber() {
        switch (getCurrentEnum()) {
            default:
                return "账号";
        }
    }
    /** 个推使用多个版本的用的pversion */
    public static String getAppGetuiPversion() {
        switch (getCurrentEnum()) {
            default:
                return "english";
        }
    }
    
    /**
     * 是否支持小米，默认为false，根据版本需求，对Application进行配置
     * */
	public static boolean isSupportXiaomi() {
		// ENGLISH turns on this flag and the next two; every other area type gets false.
		switch (getCurrentEnum()) {
		case ENGLISH:
			return true;
		default:
			return false;
		}
	}
	
    /**
     * 是否支持华为分享，默认为false，根据版本需求，对Application进行配置
     * */
	public static boolean isSupportHuawei() {
		switch (getCurrentEnum()) {
		case ENGLISH:
			return true;
		default:
			return false;
		}
	}
	
    /**
     * 是否支持魅族分享，默认为false，根据版本需求，对Application进行配置
     * */
	public static boolean isSupportMeizu() {
		switch (getCurrentEnum()) {
		case ENGLISH:
			return true;
		default:
			return false;
		}
	}
	
	/**
     * 是否支持oppo，默认为false，根据版本需求，对Application进行配置
     * */
	public static boolean isSupportOppo() {
		switch (getCurrentEnum()) {
		default:
			return false;
		}
	}
	
	/**
     * 是否支持vivo，默认为false，根据版本需求，对Application进行配置
     * */
	public static boolean isSupportVivo() {
		switch (getCurrentEnum()) {
		default:
			return false;
		}
	}
	
	public static boolean isSupportOtherShare() {
		switch (getCurrentEnum()) {
		default:
			return false;
		}
	}

	/**
	 * 版权信息
	 */
	public static String getCopyRight(){
		// Current year as a four-digit string; the empty fallback keeps the text below from
		// containing null if formatting yields nothing.
		String now= DateUtils.date2String(new Date(), "yyyy");
		if (Validators.isEmpty(now)) {
			now = "";
		}
		// The start year comes from the area enum; when it is empty it takes the current year, so
		// the range collapses to a single year.
		String start = getCurrentEnum().getAppStartYear();
		if (Validators.isEmpty(start)) {
			start = now;
		}
		String startYear = start;
		// Worked case: start year S different from the current year N gives "S-N"; equal years
		// give just "N".
		if (!start.equals(now)) {
			startYear = startYear + "-" + now;
		}

		switch (getCurrentEnum()) {
		default:
			return "Copyright©"+" "+ startYear +" "+"Examplesoft.All Rights Reserved.";
		}
	}

	/** 客服电话 */
	public static String getCallPhone(){
		switch (getCurrentEnum()) {
		default:
			return "400-000-0000";
		}
	}

	/** 主背景图片 **/
	public static int getMainBackground(Context context){
		// Same prefix-plus-area-type lookup as getLogo, here with the welcome_ prefix; 0 when the
		// drawable is missing.
		return context.getResources().getIdentifier(
				MAIN_BG_PRE + getAreaType(), "drawable", context.getPackageName());
	}

    /** 登录页面Logo **/
    public static int getLoginLogo(Context context){
        // Login logo lookup with the logo_login_ prefix; the email and about getters below follow
        // the same pattern with their own prefixes.
        return context.getResources().getIdentifier(
                LOGIN_LOGO_PRE + getAreaType(), "drawable", context.getPackageName());
    }

    /** 邮件对外logo **/
    public static int getEmailLogo(Context context){
        return context.getResources().getIdentifier(
                EMAIL_LOGO_PRE + getAreaType(), "drawable", context.getPackageName());
    }

    /** 关于界面Logo **/
    public static int getAboutLogo(Context context){
        return context.getResources().getIdentifier(
                ABOUT_PRE + getAreaType(), "drawable", context.getPackageName());
	}
    
    /** 微信APPId **/
    public static String getWeixinAppId(Context context) {
    	// Read from string resources rather than switched on the enum, so these ids vary per build
    	// through resource files alone.
    	return context.getResources().getString(R.string.wxId);
    }

	/** 微信支付Id **/
	public static String getWxPayId(Context context) {
		return context.getResources().getString(R.string.wxPayId);
	}

	/** 微信商家Id **/
	public static String getWxMerchantId(Context context) {
		return context.getResources().getString(R.string.wxMerchantId);
	}
	
    /** qqAPPId **/
    public static String getQQAppId(Context context) {
    	return context.getResources().getString(R.string.qqId);
    }
    
	/** 静态化资源路径 **/
	public static String getStaticDomain(){
		switch (getCurrentEnum()) {
		default:
			return "http://file.sample-host.example";
		}
	}
	
	/** 检查更新时，拼接url的sign传值参数 **/
	public static String getUpdateString(){
		switch (getCurrentEnum()) {
		default:
			return "english_android";
		}
	}
	
	
	public static String getQAUrl(String helpBaseUrl){
		String url="";
		switch (getCurrentEnum()) {
		case ENGLISH:
			// ENGLISH returns a fixed help page and does not use helpBaseUrl; every other area
			// builds the page from helpBaseUrl plus a fixed query string.
			return "http://file.sample-host.example/weike/help/qianxiFrequentQA.html";
		default:
			url= helpBaseUrl+"/help.htm?mapType=-100&device=1";
		}
		return url;
	}
	/** 服务条款 */
	public static String getProtocolUrl() {
		String url= "";
		switch (getCurrentEnum()) {
		case ENGLISH:
			// Both branches start with getStaticDomain, so changing that domain moves the protocol
			// pages too; only the file name differs for ENGLISH.
			return getStaticDomain() + "/weike/englishProtocol.html";
		default:
			url= getStaticDomain() + "/weike/protocol.html";
		}
		return url;
	}
	/** 100为默认值，英文版中为990 */
	public static int getUnLoginMapType(){
		switch (getCurrentEnum()) {
		case ENGLISH:
			return 990;
		default:
			return 100;
		}
	}

	/**
	 * 公共资源url转换，当前原样返回
	 */
	public static String changePublicUrl(String url){
		switch (getCurrentEnum()){
			case ENGLISH:
				return url;
			default:
				return url;
		}
	}

    public static boolean isShowMyClass(Context context, LoginedUser user){
        switch (getCurrentEnum()) {
            case ENGLISH:
            default:
                return false;
        }
    }
}
