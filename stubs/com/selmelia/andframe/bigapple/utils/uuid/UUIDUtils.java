/* Stand-in for the maker's Android framework (bigapple, not served by any registry): id generator. */
package com.selmelia.andframe.bigapple.utils.uuid;

import java.util.UUID;

/**
 * 生成唯一 id（32 位十六进制，无横线）。
 */
public class UUIDUtils {

    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
