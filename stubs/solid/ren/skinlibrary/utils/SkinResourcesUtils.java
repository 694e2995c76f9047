/* Stand-in for the skin-changing library (served only from JitPack): no skin package is loaded here, so every
 * lookup answers the app's own resource. */
package solid.ren.skinlibrary.utils;

import android.graphics.drawable.Drawable;

import com.selmelia.weike.android.AppApplication;

/**
 * 换肤资源读取：没有加载皮肤时返回应用自身的资源。
 */
public class SkinResourcesUtils {

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int resId) {
        return AppApplication.getApplication().getResources().getDrawable(resId);
    }
}
