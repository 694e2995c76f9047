/*
 * Tests MyChildToCreateChildActivity. The form's checks fire in order: the relation is required
 * first, then a password of six or more characters. The first test picks the relation through
 * MyChildRelationshipChoseActivity, takes and uploads a head photo with Pictures.takePhoto,
 * submits, and then checks the local child table, the backend's users and the stored head images.
 * The second test, for parent02, checks that no NewProgressDialog is left showing after the photo
 * step.
 */
package com.selmelia.weike.android.mychild;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.mychild.MyChildListActivity;
import com.selmelia.weike.android.activity.mychild.MyChildRelationshipChoseActivity;
import com.selmelia.weike.android.activity.mychild.MyChildToCreateChildActivity;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.MyChildList;
import com.selmelia.weike.android.Pictures;
import com.selmelia.weike.android.view.NewProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a child account with a relation from the picker and a head photo adds it to the backend and the local list, then opens the list. */
public class MyChildCreateTest extends AppTestBase {

    @Test
    public void createsChildWithHeadPhoto() throws Exception {
        // The parent id is needed later to read the local child list and the backend's parents
        // map.
        final String parent = signIn("parent01", "123456").getUserId();
        MyChildToCreateChildActivity a = Robolectric.buildActivity(MyChildToCreateChildActivity.class).setup().get();
        final ShadowActivity sa = shadowOf(a);
        ((TextView) a.findViewById(R.id.nameEt)).setText("王小刚");
        ((TextView) a.findViewById(R.id.passwordEt)).setText("12345");
        a.findViewById(R.id.rightBtn2).performClick();
        // Submitting before any relation is chosen is refused with a toast.
        assertEquals("请选择孩子与我的关系!", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.relationArea).performClick();
        // answer handles the picker that was started; tapping row 0 returns 爸爸.
        answer(a, MyChildRelationshipChoseActivity.class,
                p -> ((ListView) p.findViewById(R.id.listView)).performItemClick(null, 0, 0));
        assertEquals("爸爸", ((TextView) a.findViewById(R.id.relationTv)).getText().toString());
        a.findViewById(R.id.rightBtn2).performClick();
        // "12345" has five characters, so the password check refuses it.
        assertEquals("请输入6位以上的孩子密码!", ShadowToast.getTextOfLatestToast());

        // Each head photo produces two UpYun stores, the 160 and 640 pixel images. The wait ends
        // when both have arrived and the progress dialog has closed.
        final int uploads = upyunStores();
        a.findViewById(R.id.childHeadArea).performClick();
        Pictures.takePhoto(a, false);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return upyunStores() == uploads + 2 && !ShadowDialog.getLatestDialog().isShowing();
            }
        }, 15000));
        ((TextView) a.findViewById(R.id.passwordEt)).setText("child123");
        final Intent[] next = new Intent[1];
        a.findViewById(R.id.rightBtn2).performClick();
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                next[0] = sa.getNextStartedActivity();
                // the camera and crop requests (system intents, no component) come first
                return next[0] != null && next[0].getComponent() != null;
            }
        }, 10000));
        assertEquals(MyChildListActivity.class.getName(), next[0].getComponent().getClassName());

        // The new child is the last row of the parent's local list.
        List<MyChildList> local = DBManager.getMyChildListDao().getAllChildList(parent);
        MyChildList row = local.get(local.size() - 1);
        assertEquals("王小刚", row.getChildName());
        JSONObject child = null;
        for (Object o : backend.state().getJSONArray("users")) {
            if (row.getChildId().equals(((JSONObject) o).getString("userId"))) {
                child = (JSONObject) o;
            }
        }
        assertNotNull(child);
        // The backend records the relation as FATHER under the parent's id.
        assertEquals("FATHER", child.getJSONObject("parents").getString(parent));
        assertTrue(row.getAvatarUrl(), row.getAvatarUrl().endsWith("/s.jpg"));
        assertEquals(child.getString("headIcon"), row.getAvatarUrl());
        String head = android.net.Uri.parse(row.getAvatarUrl()).getPath();
        // The small head image is 160x160, and its "/l.jpg" sibling is 640x640.
        assertEquals("160,160", Pictures.size(backend.file(head)));
        assertEquals("640,640", Pictures.size(backend.file(head.replace("/s.jpg", "/l.jpg"))));
        // The child can sign in with the password set on the form.
        assertEquals(row.getChildId(), signIn(child.getString("username"), "child123").getUserId());
    }

    private static int upyunStores() {
        // Counts requests to /weikefile/, where UpYun stores go.
        return backend.requests("/weikefile/").size();
    }

    @Test
    public void noProgressDialogLeftWhenCloudUploadIsOff() throws Exception {
        signIn("parent02", "123456");
        MyChildToCreateChildActivity a = Robolectric.buildActivity(MyChildToCreateChildActivity.class).setup().get();
        a.findViewById(R.id.childHeadArea).performClick();
        Pictures.takePhoto(a, true);
        // A condition that never holds just waits the full second, giving background work time to
        // finish.
        waitFor(() -> false, 1000);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof NewProgressDialog && d.isShowing());
        }
    }
}
