/* Stand-in for the maker's Android framework (bigapple, not served by any registry): view injection annotation. */
package com.selmelia.andframe.bigapple.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在字段上，指明要注入的 View 的 id（R.id.xxx）。由 {@link ViewUtils#inject(Object, android.view.View)} 填充。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {

    /**
     * @return View 的 id
     */
    int value();
}
