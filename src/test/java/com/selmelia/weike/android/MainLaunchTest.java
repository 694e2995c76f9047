/*
 * Starts Main with a launcher intent and checks which screen it hands over to. launch builds Main,
 * then polls for the next started activity and returns it. With no stored user, Main goes to
 * login; there a wrong password shows a toast, and the right one opens MainActivity with
 * is_sync_verify set. After that sign-in, or with a signed-in user and a stored app.code,
 * launching goes straight to MainActivity.
 */
package com.selmelia.weike.android;

import android.content.Intent;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.activity.LoginActivity;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main, started from its launcher intent, routes to the login screen (which signs a user in) or the tab host. */
public class MainLaunchTest extends AppTestBase {

    /** Launches Main as the launcher does and returns the screen it hands over to. */
    static Intent launch() throws Exception {
        // The action and category a home screen uses to open an app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Main.class, launcher).setup();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        // Main may start its next screen later, so this polls for up to 8000 ms; the result is
        // ignored, so null comes back if nothing started.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Each poll removes the head of the started-activity queue.
                next[0] = app.getNextStartedActivity();
                return next[0] != null;
            }
        }, 8000);
        return next[0];
    }

    @Test
    public void withNoStoredUserGoesToLoginWhichSignsIn() throws Exception {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((TextView) login.findViewById(R.id.usernameEt)).setText("parent01");
        ((TextView) login.findViewById(R.id.passwordEt)).setText("wrong1");
        login.findViewById(R.id.loginBtn).performClick();
        // A wrong password shows the toast and the login screen stays open.
        assertTrue(waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(login.isFinishing());

        ((TextView) login.findViewById(R.id.passwordEt)).setText("123456");
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(waitFor(login::isFinishing, 8000));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("is_sync_verify", false));
        // A second launch after signing in now reaches MainActivity without passing through login.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withStoredAutoLoginUserOfThisVersionGoesToMainScreen() throws Exception {
        signIn("parent01", "123456");
        // Stores the running version code under app.code, matching the installed version.
        PreferenceModel.instance(RuntimeEnvironment.getApplication()).saveSystemProperties("app.code",
                DeviceUtils.getAppVersionCode(RuntimeEnvironment.getApplication()), Types.INTEGER);

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_sync_verify", false));
    }
}
