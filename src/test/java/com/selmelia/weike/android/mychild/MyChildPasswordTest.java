package com.selmelia.weike.android.mychild;

import android.content.Intent;
import android.widget.TextView;

import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.mychild.MyChildModifyChildPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The child password screen checks the new password, sends it encrypted, and the child signs in with it. */
public class MyChildPasswordTest extends AppTestBase {

    private static MyChildModifyChildPasswordActivity submit(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyChildModifyChildPasswordActivity.class)
                .putExtra("child_id", "c5001");
        MyChildModifyChildPasswordActivity a = Robolectric.buildActivity(MyChildModifyChildPasswordActivity.class, intent)
                .setup().get();
        ((TextView) a.findViewById(R.id.passwordEt)).setText(password);
        a.findViewById(R.id.rightBtn2).performClick();
        return a;
    }

    @Test
    public void badPasswordsAreRefusedWithTheirMessages() throws Exception {
        signIn("parent01", "123456");
        int sent = backend.requests("/group/2/modifyChildPwd.htm").size();
        submit("");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        submit("12345");
        assertEquals("新密码长度应为6-16字符", ShadowToast.getTextOfLatestToast());
        submit("abc密码123");
        assertEquals("新密码不允许中文", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, backend.requests("/group/2/modifyChildPwd.htm").size());
    }

    @Test
    public void goodPasswordLetsTheChildSignInWithIt() throws Exception {
        signIn("parent01", "123456");
        final MyChildModifyChildPasswordActivity a = submit("newpw2024");
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return a.isFinishing();
            }
        }, 10000));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertFalse(last().get("newPassword").contains("newpw2024"));
        assertEquals("c5001", signIn("50001", "newpw2024").getUserId());
    }

    private static java.util.Map<String, String> last() {
        java.util.List<java.util.Map<String, String>> l = backend.requests("/group/2/modifyChildPwd.htm");
        return l.get(l.size() - 1);
    }
}
