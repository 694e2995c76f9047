/*
 * Sends learning shares through the write screen and LearningShareService, and checks what reaches
 * the backend. The helper write fills in the screen and taps send, and startedService takes the
 * service intent that results. delivered gives that intent a parcel round trip, and run starts a
 * fresh service with it. status reads the last broadcast state for a share id, and lastPosted
 * reads the newest form posted to the share endpoint. The tests cover a two-picture send followed
 * by a text-only send on the same service, the storeType 0 route with a failing upload reply, and
 * a refused forbidden word.
 */
package com.selmelia.weike.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.activity.learning.LearningWriteShareActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.inputbox.EmotionEditText;
import com.selmelia.weike.android.service.LearningShareService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a learning share and sending it through LearningShareService. */
public class LearningShareTest extends AppTestBase {
    /**
     * Collects started services and broadcasts for the whole test; each getNextStartedService call
     * removes the head of the queue.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Types the text in the write screen, picks the pictures in the album, taps send; returns the screen. */
    private LearningWriteShareActivity write(String words, String... pictures) throws Exception {
        // allSelectImageList is static, so pictures left from an earlier screen would otherwise
        // count toward the size wait and be sent along.
        LearningWriteShareActivity.allSelectImageList.clear();
        LearningWriteShareActivity screen = Robolectric.buildActivity(LearningWriteShareActivity.class).setup().get();
        if (pictures.length > 0) {
            screen.findViewById(R.id.album_item_photo).performClick();
            Pictures.tapInLatestDialog(screen.getString(R.string.poput_pic));
            ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
            // The first picture seeds the ClipData as a 1600x1200 landscape image, and the rest
            // are added as 1200x1600 portrait images.
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(Pictures.jpeg(Constants.IMAGE_PATH_TEMP + pictures[0], 1600, 1200)));
            for (int i = 1; i < pictures.length; i++) {
                clip.addItem(new ClipData.Item(Uri.fromFile(Pictures.jpeg(Constants.IMAGE_PATH_TEMP + pictures[i], 1200, 1600))));
            }
            Intent picked = new Intent();
            picked.setClipData(clip);
            shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, picked);
            // The picked images arrive in the list asynchronously, so this waits until the list
            // length equals the number of names, for example 2 for two pictures.
            assertTrue(waitFor(() -> LearningWriteShareActivity.allSelectImageList.size() == pictures.length, 10000));
        }
        ((EmotionEditText) screen.findViewById(R.id.shareContentText)).setText(words);
        screen.findViewById(R.id.rightBtn2).performClick();
        return screen;
    }

    /** The service intent the write screen started. */
    private Intent startedService() throws Exception {
        // The one-element array lets the lambda keep the intent it polled.
        final Intent[] started = new Intent[1];
        // Polls for up to 10000 ms, and each poll consumes one queued service intent.
        assertTrue(waitFor(() -> (started[0] = app.getNextStartedService()) != null, 10000));
        assertEquals(LearningShareService.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The intent as the system hands it over: parcelled, so the receiver has its own copies of the extras. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position has to be rewound to 0 first; otherwise createFromParcel would start
        // reading at the end of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static LearningShareService run(Intent intent) {
        // Creates the service, delivers one start command with flags 0 and startId 1, and returns
        // the instance so a later step can reuse it.
        return Robolectric.buildIntentService(LearningShareService.class, delivered(intent)).create().startCommand(0, 1).get();
    }

    /** Status of the share as broadcast last. */
    private int status(String id) {
        // A value of -1 means no broadcast has mentioned the id.
        int last = -1;
        for (Intent i : app.getBroadcastIntents()) {
            // Only share-change broadcasts carry a LearningCircle; every other broadcast yields
            // null and is skipped.
            LearningCircle c = Constants.LEARNING_CIRCLE_SHARE_CHANGE.equals(i.getAction())
                    ? (LearningCircle) i.getSerializableExtra("learningCircle") : null;
            // A later match overwrites an earlier one, so ING followed by SUCCESS gives SUCCESS.
            last = c != null && c.getId().equals(id) ? c.getStatus() : last;
        }
        return last;
    }

    /** The last share posted to the backend. */
    private static Map<String, String> lastPosted() {
        List<Map<String, String>> posts = backend.requests("/usershare/share.htm");
        // Takes the newest posted form; with no posts this index is -1 and the call throws.
        return posts.get(posts.size() - 1);
    }

    @Test
    public void shareWithTwoPicturesIsSent() throws Exception {
        signIn("parent01", "123456");
        LearningWriteShareActivity screen = write("周末带孩子去了图书馆", "lib1.jpg", "lib2.jpg");
        Intent started = startedService();
        // The screen is already finishing once it has started the service.
        assertTrue(screen.isFinishing());
        final String id = ((LearningCircle) started.getSerializableExtra("learningCircle")).getId();
        // Before the service runs, the last broadcast status is ING.
        assertEquals(ShareStatusEnum.ING.getValue(), status(id));

        LearningShareService service = run(started);
        assertTrue(waitFor(() -> status(id) == ShareStatusEnum.SUCCESS.getValue(), 30000));
        Map<String, String> sent = lastPosted();
        assertEquals(id, sent.get("id"));
        assertEquals("p1001", sent.get("userId"));
        assertEquals("周末带孩子去了图书馆", sent.get("words"));
        // With the default NoticeDB state, storeType is "1"; the site-upload test turns the flag
        // off and gets "0".
        assertEquals("1", sent.get("storeType"));
        // pics is a comma-joined list of s.jpg paths, and each has an l.jpg stored beside it.
        String[] pics = sent.get("pics").split(",");
        assertEquals(2, pics.length);
        for (String pic : pics) {
            assertTrue(pic, pic.matches("/upload/study/[^.]+/s\\.jpg"));
            assertNotNull(backend.file(pic));
            assertNotNull(backend.file(pic.replace("/s.jpg", "/l.jpg")));
        }
        // The local row's data column holds the share as JSON, and its status must also read
        // SUCCESS.
        Cursor row = RuntimeEnvironment.getApplication().openOrCreateDatabase("weike.db", 0, null)
                .rawQuery("SELECT data FROM learning_user_center WHERE id = ?", new String[] {id});
        assertTrue(row.moveToFirst());
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), JSON.parseObject(row.getString(0)).getIntValue("status"));
        row.close();

        // the same service then sends a share of text alone: the first share's pictures don't go with it
        write("今天没有照片");
        Intent text = delivered(startedService());
        final String textId = ((LearningCircle) text.getSerializableExtra("learningCircle")).getId();
        // Calls onHandleIntent directly on the first service instance, so anything it kept from
        // the earlier share is still present.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, text));
        assertTrue(waitFor(() -> status(textId) == ShareStatusEnum.SUCCESS.getValue(), 30000));
        assertEquals(textId, lastPosted().get("id"));
        // A text-only share posts no pics field at all.
        assertNull(lastPosted().get("pics"));
    }

    @Test
    public void siteUploadRouteSendsAndAnUnreadableUploadReplyFails() throws Exception {
        signIn("parent01", "123456");
        // With "enable" off for p1001, the post carries storeType 0.
        new NoticeDB(RuntimeEnvironment.getApplication(), "p1001").setNoticeState("enable", false);
        // Empty words: the share consists of pictures alone.
        write("", "site1.jpg", "site2.jpg");
        Intent started = startedService();
        final String id = ((LearningCircle) started.getSerializableExtra("learningCircle")).getId();

        run(started);
        assertTrue(waitFor(() -> status(id) == ShareStatusEnum.SUCCESS.getValue(), 30000));
        Map<String, String> sent = lastPosted();
        assertEquals(id, sent.get("id"));
        assertEquals("0", sent.get("storeType"));
        String[] pics = sent.get("pics").split(",");
        assertEquals(2, pics.length);
        assertNotNull(backend.file(pics[0]));
        assertNotNull(backend.file(pics[1]));

        // a captive portal answers the upload with its own page instead of JSON
        Intent viaPortal = delivered(started);
        LoginedUser user = (LoginedUser) viaPortal.getSerializableExtra("loginedUser");
        // Points the upload address at a page that answers with HTML rather than JSON.
        user.getWebsiteConfig().setEtohUrl("http://www.baidu.com");
        run(viaPortal.putExtra("loginedUser", user));
        assertTrue(waitFor(() -> "图片上传异常".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The failure toast comes first, then the share's status turns to FAILURE within 2000 ms.
        assertTrue(waitFor(() -> status(id) == ShareStatusEnum.FAILURE.getValue(), 2000));
        // Nothing new was posted, so the newest post is still the earlier one.
        assertEquals(sent, lastPosted());
    }

    @Test
    public void forbiddenWordIsRefusedWithItsMessage() throws Exception {
        signIn("parent01", "123456");
        final LearningWriteShareActivity screen = write("周末一起去赌博吧");
        // The send button being enabled again marks the end of the refused attempt.
        assertTrue(waitFor(() -> screen.findViewById(R.id.rightBtn2).isEnabled(), 10000));
        assertEquals("发送失败:内容包含敏感词：赌博", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // A refused share leaves the screen open and starts no service.
        assertNull(app.getNextStartedService());
    }
}
