/*
 * Tests MyChildInfoActivity: loading the child from the backend, reloading the class list on
 * ACTION_REFERSH_MY_CHILDINFO_LIST, changing the head photo, name and relation, and unbinding.
 * child() looks up a backend user by id and returns null when there is none. clazz() builds a
 * class row for the local table. open() starts the screen and waits until the backend's name is
 * shown. Name and relation changes go through their own screens via answer, and each is checked on
 * the info screen and again after reopening it.
 */
package com.selmelia.weike.android.mychild;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.mychild.MyChildInfoActivity;
import com.selmelia.weike.android.activity.mychild.MyChildModifyChildNameActivity;
import com.selmelia.weike.android.activity.mychild.MyChildRelationshipChoseActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.MyChildInClass;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.Pictures;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The child screen shows the backend's child, changes its head, name and relation, and unbinds it. */
public class MyChildInfoTest extends AppTestBase {

    private static JSONObject child(String id) {
        // Scans the backend's users array; null when no user has the id.
        for (Object o : backend.state().getJSONArray("users")) {
            if (id.equals(((JSONObject) o).getString("userId"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static MyChildInClass clazz(String id, String name) {
        MyChildInClass c = new MyChildInClass();
        c.setClassId(id);
        c.setClassName(name);
        return c;
    }

    @Test
    public void showsChildChangesHeadAndUnbinds() throws Exception {
        // parent01b is bound to c5002, with the relation shown as 妈妈.
        final String parent = signIn("parent01b", "123456").getUserId();
        // A local row for the child, which unbinding must remove.
        DBManager.getMyChildListDao().addOneChildList("c5002", "王小红", "", parent);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyChildInfoActivity.class)
                .putExtra("child_id", "c5002").putExtra("child_name", "王小红");
        final MyChildInfoActivity a = Robolectric.buildActivity(MyChildInfoActivity.class, intent).setup().get();
        final TextView name = (TextView) a.findViewById(R.id.childNameTv);
        // The name comes from the backend asynchronously, so the test waits for it.
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return "王小红".equals(name.getText().toString());
            }
        }, 10000));
        assertEquals("50002", ((TextView) a.findViewById(R.id.weiKeCodeTv)).getText().toString());
        assertEquals("妈妈", ((TextView) a.findViewById(R.id.relationTv)).getText().toString());
        ListView classes = (ListView) a.findViewById(R.id.listView);
        TextView first = (TextView) classes.getAdapter().getView(0, null, classes).findViewById(R.id.nameTv);
        assertEquals("四年级一班", first.getText().toString());
        assertEquals(2, classes.getAdapter().getCount()); // the class and "加入班级"

        // the class list reloads from the local table on its broadcast
        DBManager.getMyChildInClassDao().saveAllChildClass(parent, "c5002",
                Arrays.asList(clazz("k7002", "四年级一班"), clazz("k7001", "三年级二班")));
        a.sendBroadcast(new Intent(Constants.ACTION_REFERSH_MY_CHILDINFO_LIST));
        shadowOf(Looper.getMainLooper()).idle();
        // After the broadcast, the adapter holds the two saved classes plus the join entry.
        assertEquals(3, classes.getAdapter().getCount());

        // head: camera -> crop -> UpYun -> modifyPhoto with ownerType 1
        a.findViewById(R.id.childHeadArea).performClick();
        Pictures.takePhoto(a, true);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return "头像已上传".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 15000));
        // The backend's headIcon is the small "/s.jpg" image, and the local child row is updated
        // to the same URL.
        String head = child("c5002").getString("headIcon");
        assertTrue(head, head.endsWith("/s.jpg"));
        assertEquals(head, DBManager.getMyChildListDao().getAllChildList(parent).get(0).getAvatarUrl());

        // unbind
        a.findViewById(R.id.rightBtnArea).performClick();
        // Picks 解绑孩子 from the menu dialog, then confirms in the alert that follows.
        Pictures.tapInLatestDialog("解绑孩子");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return a.isFinishing();
            }
        }, 10000));
        // Unbinding removes the parent from the backend's parents map, empties the local child
        // table, and clears the children of the installed user.
        assertFalse(child("c5002").getJSONObject("parents").containsKey(parent));
        assertTrue(DBManager.getMyChildListDao().getAllChildList(parent).isEmpty());
        assertTrue(ApplicationConfigHelper.getLastLoginedUserInfo().getChildList().isEmpty());
    }

    @Test
    public void classListReloadsWhenTheChildDetailFailed() throws Exception {
        final String parent = signIn("parent01", "123456").getUserId();
        // A class is saved locally for c5002 before the screen opens.
        DBManager.getMyChildInClassDao().saveAllChildClass(parent, "c5002", Arrays.asList(clazz("k7002", "四年级一班")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyChildInfoActivity.class)
                .putExtra("child_id", "c5002").putExtra("child_name", "王小红");
        MyChildInfoActivity a = Robolectric.buildActivity(MyChildInfoActivity.class, intent).setup().get();
        // parent01's request for c5002 fails with the backend's message.
        assertTrue(waitFor(() -> "发送失败：没有找到该孩子".equals(ShadowToast.getTextOfLatestToast()), 10000));
        a.sendBroadcast(new Intent(Constants.ACTION_REFERSH_MY_CHILDINFO_LIST));
        shadowOf(Looper.getMainLooper()).idle();
        // After the broadcast, the adapter count is 1.
        assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** Opens the child's screen and waits until it shows the backend's name. */
    private static MyChildInfoActivity open(String childId, String extraName, final String shownName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyChildInfoActivity.class)
                .putExtra("child_id", childId).putExtra("child_name", extraName);
        final MyChildInfoActivity a = Robolectric.buildActivity(MyChildInfoActivity.class, intent).setup().get();
        // Waits up to 10 s for the shown name to match.
        assertTrue(waitFor(() -> shownName.equals(text(a, R.id.childNameTv)), 10000));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void nameAndRelationScreensSaveTheChangeAndHandItBack() throws Exception {
        signIn("parent01", "123456");
        MyChildInfoActivity a = open("c5001", "王小明", "王小明");
        a.findViewById(R.id.childNameArea).performClick();
        answer(a, MyChildModifyChildNameActivity.class, n -> {
            TextView nameEt = (TextView) n.findViewById(R.id.nameEt);
            assertEquals("王小明", nameEt.getText().toString());
            // A name of only a space is refused with a toast, and the name screen stays open.
            nameEt.setText(" ");
            n.findViewById(R.id.rightBtn2).performClick();
            assertEquals("孩子姓名不能为空!", ShadowToast.getTextOfLatestToast());
            nameEt.setText("王大明");
            n.findViewById(R.id.rightBtn2).performClick();
        });
        // The saved name is handed back and shown on the info screen.
        assertEquals("王大明", text(a, R.id.childNameTv));

        a.findViewById(R.id.subjectArea).performClick();
        answer(a, MyChildRelationshipChoseActivity.class, p -> {
            ListView list = (ListView) p.findViewById(R.id.listView);
            assertEquals(0, list.getCheckedItemPosition()); // 爸爸, the current one
            // Position 2 is 爷爷.
            list.performItemClick(null, 2, 2);
        });
        assertEquals("爷爷", text(a, R.id.relationTv));

        // reopened, the screen shows what the backend now answers
        a = open("c5001", "王小明", "王大明");
        assertEquals("爷爷", text(a, R.id.relationTv));

        // the relation of a child the parent is not bound to: the reply's message, and the picker stays
        Intent other = new Intent(RuntimeEnvironment.getApplication(), MyChildRelationshipChoseActivity.class)
                .putExtra("type_val", "MOTHER").putExtra("modify_on_page", true).putExtra("child_id", "c5002");
        // The picker is opened directly for c5002 with modify_on_page set, so a pick is sent to
        // the backend straight away.
        final MyChildRelationshipChoseActivity p = Robolectric.buildActivity(MyChildRelationshipChoseActivity.class, other)
                .setup().get();
        ((ListView) p.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertTrue(waitFor(() -> "您没有绑定该孩子".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(p.isFinishing());
        // p1001, the signed-in parent's id, is still not in c5002's parents map.
        assertFalse(child("c5002").getJSONObject("parents").containsKey("p1001"));
    }
}
