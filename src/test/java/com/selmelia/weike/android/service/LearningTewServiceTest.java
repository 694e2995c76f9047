/*
 * Drives LearningTewService with intents that carry a signed-in user and a LearningCircle whose
 * pics and sounds point at files just written to external storage. The tests then read the
 * share-change broadcasts, the backend's recorded posts and stored files, and the local
 * learning_user_center row. run handles one such intent, waits for a broadcast and returns the
 * share it carries. statuses lists the status of every broadcast for one share id, in send order.
 * run sets picture and voice, and the first test reads them afterwards to compare file bytes.
 */
package com.selmelia.weike.android.service;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** LearningTewService uploads a picture and a voice clip, then posts the share to /usershare/share.htm. */
public class LearningTewServiceTest extends ShareServiceTestBase {
    /**
     * Paths set by the latest run call; they stay null until run has been called.
     */
    private String picture;
    private String voice;

    /**
     * Each call creates a new id, so shares built from the same user can be told apart in
     * broadcasts and backend posts; timeLength 4 and shareType 1 are fixed for every test.
     */
    private static Intent intent(LoginedUser user, String words, String picture, String voice) {
        LearningCircle share = new LearningCircle();
        share.setId(UUIDUtils.createId());
        share.setUserId(user.getUserId());
        share.setWords(words);
        share.setPics(picture);
        share.setSounds(voice);
        share.setTimeLength(4);
        share.setShareType(1);
        return new Intent(RuntimeEnvironment.getApplication(), LearningTewService.class)
                .putExtra("loginedUser", user).putExtra("learningCircle", share);
    }

    /**
     * Fails when no share-change broadcast with a learningCircle extra appears within 15000 ms.
     */
    private LearningCircle run(LoginedUser user, String words) throws Exception {
        picture = jpeg("tew.jpg", 800, 600);
        voice = media("tew.amr", "#!AMR\nvoice");
        Intent intent = intent(user, words, picture, voice);
        handle(LearningTewService.class, intent);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return lastExtra(Constants.LEARNING_CIRCLE_SHARE_CHANGE, "learningCircle") != null;
            }
        }, 15000));
        LearningCircle sent = lastExtra(Constants.LEARNING_CIRCLE_SHARE_CHANGE, "learningCircle");
        // Confirms that the last broadcast describes this intent's share and not another one, so
        // the returned status belongs to it.
        assertEquals(((LearningCircle) intent.getSerializableExtra("learningCircle")).getId(), sent.getId());
        return sent;
    }

    /** The statuses broadcast for this share, oldest first. */
    private static List<Integer> statuses(String id) {
        // Each matching broadcast adds one entry, so the list length shows how many times the
        // share was announced.
        List<Integer> out = new ArrayList<Integer>();
        for (Intent i : broadcasts(Constants.LEARNING_CIRCLE_SHARE_CHANGE)) {
            LearningCircle c = (LearningCircle) i.getSerializableExtra("learningCircle");
            if (c.getId().equals(id)) {
                out.add(c.getStatus());
            }
        }
        return out;
    }

    @Test
    public void sitePathPostsTheUploadedPictureAndSound() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        new NoticeDB(RuntimeEnvironment.getApplication(), user.getUserId()).setNoticeState("enable", false);

        LearningCircle sent = run(user, "看图说话");

        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent.getStatus());
        // post keeps the last request whose id equals this share's id, so posts made for other
        // shares never match.
        Map<String, String> post = post("/usershare/share.htm", "id", sent.getId());
        assertEquals("0", post.get("storeType"));
        assertEquals("看图说话", post.get("words"));
        assertEquals(sent.getPics(), post.get("pics"));
        // The posted pics value is the key for the backend's stored file, so equal bytes show the
        // picture arrived unchanged.
        assertArrayEquals(bytes(picture), backend.file(post.get("pics")));
        assertEquals(sent.getSounds(), post.get("sounds"));
        assertArrayEquals(bytes(voice), backend.file(post.get("sounds")));
        // The local row must reach SUCCESS as well, not only the broadcast.
        JSONObject row = row("learning_user_center", "id", sent.getId());
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), row.getIntValue("status"));
    }

    @Test
    public void twoQueuedSharesEachPostTheirOwnPictureAndSound() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String[] voices = {media("wide.amr", "#!AMR\nwide"), media("tall.amr", "#!AMR\ntall")};
        final Intent wide = intent(user, "横图", jpeg("wide.jpg", 800, 600), voices[0]);
        final Intent tall = intent(user, "竖图", jpeg("tall.jpg", 600, 800), voices[1]);
        final String[] ids = {((LearningCircle) wide.getSerializableExtra("learningCircle")).getId(),
                ((LearningCircle) tall.getSerializableExtra("learningCircle")).getId()};
        // the second intent is handled while the first share's uploads are still running
        handle(LearningTewService.class, wide, tall);
        // The result of this wait is not asserted, so after a timeout the assertions below report
        // which share fell short.
        waitFor(new Condition() {
            public boolean holds() {
                return statuses(ids[0]).size() + statuses(ids[1]).size() >= 2;
            }
        }, 15000);

        String[] words = {"横图", "竖图"};
        for (int i = 0; i < 2; i++) {
            // Exactly one SUCCESS broadcast per id, so neither share is announced twice or with
            // the other's status.
            assertEquals(Arrays.asList(ShareStatusEnum.SUCCESS.getValue()), statuses(ids[i]));
            Map<String, String> post = post("/usershare/share.htm", "id", ids[i]);
            assertEquals(words[i], post.get("words"));
            assertArrayEquals(bytes(voices[i]), backend.file(post.get("sounds")));
            // The first tip number must exceed the second only for the 800x600 picture (i == 0).
            // For example, "800,600" gives true, which matches i == 0, and the tall share must
            // give false. Each post therefore carries its own picture's shape.
            String[] tip = post.get("picsTip").split(",");
            assertEquals(i == 0, Integer.parseInt(tip[0]) > Integer.parseInt(tip[1]));
        }
    }

    @Test
    public void cloudUploadRefusedEndsFailed() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        // A wrong apiSecret stored under "upYun" makes the cloud upload fail before any share
        // post.
        new NoticeDB(RuntimeEnvironment.getApplication(), "upYun").setStringValue("apiSecret", "wrong-secret");
        // The post count is taken before the run so the test can check below that no new post to
        // /usershare/share.htm was made.
        int posts = backend.requests("/usershare/share.htm").size();

        LearningCircle sent = run(user, "云上传");

        assertEquals(ShareStatusEnum.FAILURE.getValue(), sent.getStatus());
        assertEquals(posts, backend.requests("/usershare/share.htm").size());
        // A failed share leaves no local row.
        assertNull(row("learning_user_center", "id", sent.getId()));
    }
}
