/*
 * Runs UploadLearingVideoService on LearningCircle shares that hold a thumbnail and a video. It
 * checks the posted share, the LEARNING_CIRCLE_SHARE_CHANGE broadcast and the learning_user_center
 * row. intent() fills the caller's share in place and gives it a fresh id, so the caller keeps a
 * reference for finding the request afterwards. One test queues two intents on one service
 * instance to check that the second, which has no video, sends none.
 */
package com.selmelia.weike.android.service;

import android.content.Intent;

import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** UploadLearingVideoService uploads the thumbnail and the video (cloud), then posts the share to /usershare/share.htm. */
public class UploadLearingVideoServiceTest extends ShareServiceTestBase {

    /**
     * Fills the given share in place: id, user, thumbnail in pics, video in sounds, size tip
     * 320,240, length 12 and type 8. thumbnail and video may be null.
     */
    private static Intent intent(LoginedUser user, LearningCircle share, String words, String thumbnail, String video) {
        share.setId(UUIDUtils.createId());
        share.setUserId(user.getUserId());
        share.setWords(words);
        share.setPics(thumbnail);
        share.setPicsTip("320,240");
        share.setSounds(video);
        share.setTimeLength(12);
        share.setShareType(8);
        return new Intent(RuntimeEnvironment.getApplication(), UploadLearingVideoService.class)
                .putExtra(UploadLearingVideoService.LOGINEDUSER, user).putExtra(UploadLearingVideoService.SHARE, share);
    }

    private LearningCircle send(LoginedUser user, String words, String thumbnail, String video) {
        LearningCircle share = new LearningCircle();
        handle(UploadLearingVideoService.class, intent(user, share, words, thumbnail, video));
        // Reads the share back from the last broadcast; the id check ensures it belongs to this
        // call.
        LearningCircle sent = lastExtra(Constants.LEARNING_CIRCLE_SHARE_CHANGE, "learningCircle");
        assertEquals(share.getId(), sent.getId());
        return sent;
    }

    @Test
    public void videoAndThumbnailGoToTheCloudAndTheShareIsPosted() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String thumbnail = jpeg("clip.jpg", 320, 240);
        String video = media("clip.mp4", "\0\0\0\u0018ftypmp42 video");

        LearningCircle sent = send(user, "运动会视频", thumbnail, video);

        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent.getStatus());
        Map<String, String> post = post("/usershare/share.htm", "id", sent.getId());
        // A video share posted here is expected with storeType 1 and shareType 8.
        assertEquals("1", post.get("storeType"));
        assertEquals("8", post.get("shareType"));
        assertEquals("320,240", post.get("picsTip"));
        // pictures holds the bare stored name as posted, while pics becomes that name prefixed
        // with the file server's base address.
        assertEquals(sent.getPictures(), post.get("pics"));
        assertEquals("http://files.example/" + post.get("pics"), sent.getPics());
        assertArrayEquals(bytes(thumbnail), backend.file(post.get("pics")));
        assertArrayEquals(bytes(video), backend.file(post.get("sounds")));
        assertEquals(ShareStatusEnum.SUCCESS.getValue(),
                row("learning_user_center", "id", sent.getId()).getIntValue("status"));
    }

    @Test
    public void aLaterShareWithoutVideoSendsNoVideo() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        LearningCircle first = new LearningCircle();
        LearningCircle second = new LearningCircle();
        // Both intents go to one service instance, the second with a null thumbnail and a null
        // video.
        handle(UploadLearingVideoService.class, intent(user, first, "跳绳", jpeg("rope.jpg", 320, 240), media("rope.mp4", "video")),
                intent(user, second, "跳远", null, null));

        assertNotNull(post("/usershare/share.htm", "id", first.getId()).get("sounds"));
        // The second share must post no sounds, so the first share's video must not carry over to
        // it.
        assertNull(post("/usershare/share.htm", "id", second.getId()).get("sounds"));
    }

    @Test
    public void forbiddenWordsStopTheShare() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        LearningCircle sent = send(user, "赌博视频", jpeg("clip2.jpg", 320, 240), media("clip2.mp4", "video"));

        assertEquals(ShareStatusEnum.SENSITIVE.getValue(), sent.getStatus());
        // A SENSITIVE share is broadcast but neither posted nor stored locally.
        assertNull(post("/usershare/share.htm", "id", sent.getId()));
        assertNull(row("learning_user_center", "id", sent.getId()));
    }
}
