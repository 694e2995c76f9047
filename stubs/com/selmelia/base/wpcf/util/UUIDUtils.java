/* Stand-in for the maker's base library (wpcf, not served by any registry): id generator. */
package com.selmelia.base.wpcf.util;

import java.util.UUID;

/**
 * 生成唯一 id（32 位十六进制，无横线），如新建孩子、班级的 id。
 */
public class UUIDUtils {

    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
