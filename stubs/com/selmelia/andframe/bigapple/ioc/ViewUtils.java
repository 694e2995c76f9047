/* Stand-in for the maker's Android framework (bigapple, not served by any registry): reflection view injector. */
package com.selmelia.andframe.bigapple.ioc;

import android.view.View;

import java.lang.reflect.Field;

/**
 * View 注入：把 root 中的 View 按 {@link InjectView} 指定的 id 赋给 target 的字段（含父类的私有字段）。
 */
public class ViewUtils {

    public static void inject(Object target, View root) {
        Class<?> clazz = target.getClass();
        // 系统类（Activity、Fragment 等）中没有注入字段，走到系统类为止
        while (clazz != null && !isSystemClass(clazz)) {
            for (Field field : clazz.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView == null) {
                    continue;
                }
                View view = root.findViewById(injectView.value());
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot inject view into field " + field.getName(), e);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private static boolean isSystemClass(Class<?> clazz) {
        String name = clazz.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }
}
