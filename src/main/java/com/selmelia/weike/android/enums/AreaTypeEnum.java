/*
 * Lists the regional variants of the app. Each constant supplies a lowercase code, an int value, a
 * display name and a start year through its own overrides of the four abstract methods.
 * getAreaType maps a code string back to a constant and returns WEIKE for anything it does not
 * match. Values run 0 to 14 in declaration order. Display names are not unique: WEIKE and GUANKONG
 * return the same name, so a name cannot identify a constant.
 */
package com.selmelia.weike.android.enums;

/**
 * 地区类型
 */

public enum AreaTypeEnum {

	/**
	 * Declared first with value 0; it is also what getAreaType returns when no code matches.
	 */
	WEIKE {
		@Override
		public String getCode() {
			return "weike";
		}

		// Values are hard-coded, so reordering the constants shifts ordinal() but leaves getValue
		// unchanged.
		@Override
		public int getValue() {
			return 0;
		}

		@Override
		public String getNameValue() {
			return "微课掌上通";
		}

		// Returned as a String, not a number, so callers comparing years must parse it.
		@Override
		public String getAppStartYear() {
			return "2014";
		}

	},

	/**
	 * 宁波
	 */
	UCAN {
		@Override
		public String getCode() {
			return "ucan";
		}

		@Override
		public int getValue() {
			return 1;
		}

		@Override
		public String getNameValue() {
			return "宁波智慧教育（慈溪）";
		}

		@Override
		public String getAppStartYear() {
			return "2016";
		}
	},

	/**
	 * 滨江
	 */
	BINJIANG {
		@Override
		public String getCode() {
			return "binjiang";
		}

		@Override
		public int getValue() {
			return 2;
		}

		@Override
		public String getNameValue() {
			return "滨江教育";
		}

		@Override
		public String getAppStartYear() {
			return "2017";
		}
	},

	/**
	 * 兴华人
	 */
	XINGHUA {
		@Override
		public String getCode() {
			return "xinghua";
		}

		@Override
		public int getValue() {
			return 3;
		}

		@Override
		public String getNameValue() {
			return "兴华人";
		}

		@Override
		public String getAppStartYear() {
			return "2017";
		}
	},

	/**
	 * 吉林教育
	 */
	JILIN {
		@Override
		public String getCode() {
			return "jilin";
		}

		@Override
		public int getValue() {
			return 4;
		}

		@Override
		public String getNameValue() {
			return "吉林教育";
		}

		@Override
		public String getAppStartYear() {
			return "2017";
		}
	},

	/**
	 * 兰州教育通
	 */
	LANZHOU {
		@Override
		public String getCode() {
			return "lanzhou";
		}

		@Override
		public int getValue() {
			return 5;
		}

		@Override
		public String getNameValue() {
			return "兰州教育通";
		}

		@Override
		public String getAppStartYear() {
			return "2017";
		}
	},

	/**
	 * 松潘教育
	 */
	SONGPAN {
		@Override
		public String getCode() {
			return "songpan";
		}

		@Override
		public int getValue() {
			return 6;
		}

		@Override
		public String getNameValue() {
			return "松潘教育";
		}

		@Override
		public String getAppStartYear() {
			return "2017";
		}
	},
	
	/**
	 * 陕西OA
	 */
	SHANXIOA {
		@Override
		public String getCode() {
			return "shanxioa";
		}

		@Override
		public int getValue() {
			return 7;
		}

		@Override
		public String getNameValue() {
			return "陕西教育OA";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	/**
	 * Returns the same display name as WEIKE but has its own code and value 8, so tell the two
	 * apart by code or value.
	 */
	GUANKONG {
		@Override
		public String getCode() {
			return "guankong";
		}

		@Override
		public int getValue() {
			return 8;
		}

		@Override
		public String getNameValue() {
			return "微课掌上通";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	CUSTOM {
		@Override
		public String getCode() {
			return "custom";
		}

		@Override
		public int getValue() {
			return 9;
		}

		@Override
		public String getNameValue() {
			return "星河教育通";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	YOUKEN {
		@Override
		public String getCode() {
			return "youken";
		}

		@Override
		public int getValue() {
			return 10;
		}

		@Override
		public String getNameValue() {
			return "蓝桥教育通";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	/**
	 * 承德
	 */
	CHENGDE {
		@Override
		public String getCode() {
			return "chengde";
		}

		@Override
		public int getValue() {
			return 11;
		}

		@Override
		public String getNameValue() {
			return "承德教育";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	/**
	 * 西藏
	 */
	XIZANG {
		@Override
		public String getCode() {
			return "xizang";
		}

		@Override
		public int getValue() {
			return 12;
		}

		@Override
		public String getNameValue() {
			return "西藏教育管理";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	/**
	 * 迁西
	 */
	QIANXI {
		@Override
		public String getCode() {
			return "qianxi";
		}

		@Override
		public int getValue() {
			return 13;
		}

		@Override
		public String getNameValue() {
			return "迁西教育";
		}

		@Override
		public String getAppStartYear() {
			return "2018";
		}
	},
	
	/**
	 * english
	 */
	ENGLISH {
		// Declared last but checked first by getAreaType.
		@Override
		public String getCode() {
			return "english";
		}

		@Override
		public int getValue() {
			return 14;
		}

		@Override
		public String getNameValue() {
			return "易说英语";
		}

		@Override
		public String getAppStartYear() {
			return "2019";
		}
	},;

	/**
	 * Each constant body must override all four abstract methods; a new constant without them does
	 * not compile.
	 */
	public abstract String getCode();

	public abstract int getValue();

	public abstract String getNameValue();

	public abstract String getAppStartYear();

	/**
	 * These copies of the codes and names are not what getAreaType matches against; it compares
	 * through each constant's getCode.
	 */
	private static final String WEIKE_CODE = "weike";
	private static final String WEIKE_NAMW = "微课掌上通";
	private static final String UCAN_CODE = "ucan";
	private static final String UCAN_NAMW = "宁波智慧教育（慈溪）";
	private static final String BINJIANG_CODE = "binjiang";
	private static final String BINJIANG_NAME = "滨江教育";
	private static final String XINGHUA_CODE = "xinghua";
	private static final String XINGHUA_NAME = "兴华人";
	private static final String JILIN_CODE = "jilin";
	private static final String JILIN_NAME = "吉林教育";
	private static final String LANZHOU_CODE = "lanzhou";
	private static final String LANZHOU_NAME = "兰州教育通";
	private static final String SONGPAN_CODE = "songpan";
	private static final String SONGPAN_NAME = "松潘教育";
	private static final String SHANXIOA_CODE = "shanxioa";
	private static final String SHANXIOA_NAME = "陕西教育OA";
	private static final String GUANKONG_CODE = "guankong";
	private static final String GUANKONG_NAME = "微课掌上通";
	private static final String CUSTOM_CODE = "custom";
	private static final String CUSTOM_NAME = "星河教育通";
	private static final String YOUKEN_CODE = "youken";
	private static final String YOUKEN_NAME = "蓝桥教育通";
	private static final String CHENGDE_CODE = "chengde";
	private static final String CHENGDE_NAME = "承德教育";
	private static final String XIZANG_CODE = "xizang";
	private static final String XIZANG_NAME = "西藏教育管理";
	private static final String QIANXI_CODE = "qianxi";
	private static final String QIANXI_NAME = "迁西教育";
	private static final String ENGLISH_CODE = "english";
	private static final String ENGLISH_NAME = "易说英语";

	/**
	 * Returns the constant whose getCode equals code, checking ENGLISH first and then the rest in
	 * declaration order. The match is exact and case-sensitive. equals is called on the constant's
	 * code, so a null argument does not throw and simply falls through. Example: "jilin" returns
	 * JILIN, while "JILIN", "" or null return WEIKE. Because every code is distinct, the order of
	 * the checks changes no result. A new constant needs its own check here, or its code will
	 * resolve to WEIKE.
	 */
	public static AreaTypeEnum getAreaType(String code){
		if(ENGLISH.getCode().equals(code)) {
			return ENGLISH;
		}
		
		// Reached for every input other than english; from here on the checks follow declaration
		// order.
		if(WEIKE.getCode().equals(code)) {
			return WEIKE;
		}
		
		if(UCAN.getCode().equals(code)) {
			return UCAN;
		}
		
		if(BINJIANG.getCode().equals(code)) {
			return BINJIANG;
		}
		
		if(XINGHUA.getCode().equals(code)) {
			return XINGHUA;
		}
		
		if(JILIN.getCode().equals(code)) {
			return JILIN;
		}
		
		if(LANZHOU.getCode().equals(code)) {
			return LANZHOU;
		}
		
		if(SONGPAN.getCode().equals(code)) {
			return SONGPAN;
		}
		
		if(SHANXIOA.getCode().equals(code)) {
			return SHANXIOA;
		}
		
		if(GUANKONG.getCode().equals(code)) {
			return GUANKONG;
		}
		
		if(CUSTOM.getCode().equals(code)) {
			return CUSTOM;
		}
		
		if(YOUKEN.getCode().equals(code)) {
			return YOUKEN;
		}
		
		if(CHENGDE.getCode().equals(code)) {
			return CHENGDE;
		}
		
		if(XIZANG.getCode().equals(code)) {
			return XIZANG;
		}
		
		if(QIANXI.getCode().equals(code)) {
			return QIANXI;
		}

		// 未匹配时默认返回 WEIKE
		return WEIKE;
	}
}
