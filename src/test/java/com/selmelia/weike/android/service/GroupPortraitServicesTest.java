package com.selmelia.weike.android.service;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.util.CacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group avatar services, started per member as their callers would, on their worker threads. */
public class GroupPortraitServicesTest extends AppTestBase {
    private static final String P1001 = "http://files.example/upload/photo/p1001/s.png"; // orange 8x8
    private static final String C5001 = "http://files.example/upload/classhead/c5001/s.png"; // green 8x8

    /** Caches the member avatar list under "portrait"+groupId, then starts the service once per member (isEnd on the last). */
    private static void startPerMember(Class<? extends IntentService> type, String groupId, List<String> urls, Intent extras) {
        CacheUtils.putObjectToCache("portrait" + groupId, new ArrayList<String>(urls));
        IntentService service = Robolectric.buildIntentService(type).create().get();
        for (int i = 0; i < urls.size(); i++) {
            Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), type)
                    .putExtra("url", urls.get(i)).putExtra("groupId", groupId).putExtra("isEnd", i == urls.size() - 1);
            service.onStartCommand(intent, 0, i + 1);
        }
    }

    /**
     * Hands two groups' member intents to one service on this thread, so the second group is handled while the first
     * group's upload still waits for its callbacks; returns the group ids. Each group gets its own name, members and toId.
     */
    private static String[] twoGroups(Class<? extends IntentService> type, Intent extras) {
        IntentService service = Robolectric.buildIntentService(type).create().get();
        String[] groupIds = {"g" + System.nanoTime(), "h" + System.nanoTime()};
        for (String groupId : groupIds) {
            CacheUtils.putObjectToCache("portrait" + groupId, new ArrayList<String>(Arrays.asList(P1001, C5001)));
            for (int i = 0; i < 2; i++) {
                Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), type)
                        .putExtra("url", i == 0 ? P1001 : C5001).putExtra("groupId", groupId).putExtra("isEnd", i == 1)
                        .putExtra("groupName", "组" + groupId).putExtra("toId", groupId)
                        .putStringArrayListExtra("memberUserIds", new ArrayList<String>(Arrays.asList(groupId)));
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            }
        }
        return groupIds;
    }

    private static List<Intent> awaitBroadcasts(final String action, final int count) throws Exception {
        final List<Intent> found = new ArrayList<Intent>();
        waitFor(() -> {
            found.clear();
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(i.getAction())) {
                    found.add(i);
                }
            }
            return found.size() >= count;
        }, 20000);
        return found;
    }

    private static Intent awaitBroadcast(final String action) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        waitFor(new Condition() {
            public boolean holds() {
                for (Intent i : shadowOf(app).getBroadcastIntents()) {
                    found[0] = action.equals(i.getAction()) ? i : found[0];
                }
                return found[0] != null;
            }
        }, 20000);
        assertNotNull("no broadcast " + action, found[0]);
        return found[0];
    }

    /** The backend holds the icon the broadcast names, and its file is the avatar kept locally. */
    private static void assertIconSet(String groupId, String icon) throws Exception {
        JSONObject group = backend.state().getJSONObject("chatGroups").getJSONObject(groupId);
        assertEquals(icon, group.getString("iconUrl"));
        File local = new File(Constants.GROUP_PORTRAIT_PATH + groupId);
        assertArrayEquals(Files.readAllBytes(local.toPath()), backend.file(new URL(icon).getPath()));
        assertFalse(new File(Constants.GROUP_PORTRAIT_PATH_TEMP + groupId).exists());
    }

    @Test
    public void groupPortraitComposesMemberAvatarsAndRefreshesTheRow() throws Exception {
        signIn("parent01", "123456");
        String groupId = "g" + System.nanoTime();
        startPerMember(GroupPortraitService.class, groupId, Arrays.asList(P1001, C5001, null),
                new Intent().putExtra("position", 4));

        assertEquals(4, awaitBroadcast(Constants.ACTION_GROUP_PORTRAIT_UPDATE).getIntExtra("position", -1));
        Bitmap avatar = BitmapFactory.decodeFile(Constants.GROUP_PORTRAIT_PATH + groupId);
        Bitmap fallback = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.avatar_default);
        assertEquals(200, avatar.getWidth());
        // three tiles: one centred on top, two below; the member without an avatar gets the default one
        assertEquals(0xfff0b428, avatar.getPixel(100, 50));
        assertEquals(0xff3ca050, avatar.getPixel(50, 150));
        assertEquals(fallback.getPixel(48, 48), avatar.getPixel(150, 150));
        assertNull(CacheUtils.getObjectFromCache("portrait" + groupId));
    }

    @Test
    public void groupAddPortraitUploadsAndSetsTheIcon() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String groupId = "g" + System.nanoTime();
        ArrayList<String> memberIds = new ArrayList<String>(Arrays.asList("p1001", "t3001"));
        startPerMember(GroupAddPortraitService.class, groupId, Arrays.asList(P1001, null),
                new Intent().putExtra("needUpload", true).putExtra("loginedUser", user).putExtra("groupName", "阅读小组")
                        .putExtra("type", 1).putStringArrayListExtra("memberUserIds", memberIds));

        Intent done = awaitBroadcast(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD);
        assertTrue(done.getBooleanExtra("isSuccess", false));
        assertEquals(memberIds, done.getStringArrayListExtra("memberUserIds"));
        assertEquals(groupId, done.getStringExtra("tempGroupId"));
        assertIconSet(groupId, done.getStringExtra("icon"));
    }

    @Test
    public void groupRemovePortraitRebuildsSetsTheIconAndNotifiesTheChat() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String groupId = "g" + System.nanoTime();
        EtohUser sender = new EtohUser();
        sender.setUserId(user.getUserId());
        startPerMember(GroupRemovePortraitService.class, groupId, Arrays.asList(P1001, C5001),
                new Intent().putExtra("needUpload", true).putExtra("loginedUser", user).putExtra("etohUser", sender)
                        .putExtra("toId", groupId));

        Intent notice = awaitBroadcast(Constants.MSG_CLIENT_SERVICE_BROADCAST);
        assertEquals(6, notice.getIntExtra("broadcast.type", 0));
        assertEquals(groupId, notice.getStringExtra("toId"));
        assertEquals(user.getUserId(), ((EtohUser) notice.getSerializableExtra("etohUser")).getUserId());
        assertIconSet(groupId, notice.getStringExtra("icon"));
    }

    @Test
    public void groupAddPortraitKeepsEachGroupWhenTheNextComesDuringTheUpload() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String[] groupIds = twoGroups(GroupAddPortraitService.class,
                new Intent().putExtra("needUpload", true).putExtra("loginedUser", user).putExtra("type", 1));

        Set<String> done = new HashSet<String>();
        for (Intent i : awaitBroadcasts(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD, 2)) {
            String groupId = i.getStringExtra("tempGroupId");
            done.add(groupId);
            assertEquals("组" + groupId, i.getStringExtra("groupName"));
            assertEquals(Arrays.asList(groupId), i.getStringArrayListExtra("memberUserIds"));
            assertIconSet(groupId, i.getStringExtra("icon"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(groupIds)), done);
    }

    @Test
    public void groupRemovePortraitKeepsEachGroupWhenTheNextComesDuringTheUpload() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        EtohUser sender = new EtohUser();
        sender.setUserId(user.getUserId());
        String[] groupIds = twoGroups(GroupRemovePortraitService.class,
                new Intent().putExtra("needUpload", true).putExtra("loginedUser", user).putExtra("etohUser", sender));

        Set<String> done = new HashSet<String>();
        for (Intent i : awaitBroadcasts(Constants.MSG_CLIENT_SERVICE_BROADCAST, 2)) {
            done.add(i.getStringExtra("toId"));
            assertIconSet(i.getStringExtra("toId"), i.getStringExtra("icon"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(groupIds)), done);
    }
}
