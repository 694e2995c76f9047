/* Stand-in for the maker's Android framework (bigapple, not served by any registry): preference value types. */
package com.selmelia.andframe.bigapple.utils.sharepreference.helper;

/**
 * PreferenceModel 系统属性的值类型。
 */
public enum Types {
    STRING, INTEGER
}
