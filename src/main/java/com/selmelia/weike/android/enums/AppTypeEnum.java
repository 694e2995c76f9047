/*
 * Lists six application categories. Each constant overrides getCode with a lowercase string and
 * getValue with an int. The values run 1 to 6 in declaration order, so getValue equals ordinal()
 * plus one. There is no lookup here from a code or a value back to a constant.
 */
package com.selmelia.weike.android.enums;

/**
 * 应用分类
 * 
 */
public enum AppTypeEnum {
	ZXZY {
		@Override
		public String getCode() {
			return "zxzy";
		}

		@Override
		public int getValue() {
			return  1   ;
		}
	},
	KYZY {
		@Override
		public String getCode() {
			return "kyzy";
		}

		@Override
		public int getValue() {
			return  2   ;
		}
	},
	XSLX {
		@Override
		public String getCode() {
			return "xslx";
		}

		@Override
		public int getValue() {
			return  3   ;
		}
	},
	XSMK {
		@Override
		public String getCode() {
			return "xsmk";
		}

		@Override
		public int getValue() {
			return  4   ;
		}
	},
	XSPY {
		@Override
		public String getCode() {
			return "xspy";
		}

		@Override
		public int getValue() {
			return  5   ;
		}
	},
	XSZY {
		@Override
		public String getCode() {
			return "xszy";
		}

		@Override
		public int getValue() {
			return  6   ;
		}
	};

	public abstract String getCode();

	public abstract int getValue();

}
