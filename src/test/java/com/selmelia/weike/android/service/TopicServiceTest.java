/*
 * Runs TopicService on a single CircleShare and checks the request it posts, the broadcast of the
 * share and its circle_share row. send() builds the share, passes the image paths separately as
 * SHARE_IMAGE_URLS, and reads the share back from the last CIRCLE_NOTICE_UPDATE broadcast. The
 * voice clip is uploaded before the service runs, so sounds already holds a stored name when the
 * share is sent.
 */
package com.selmelia.weike.android.service;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.CircleShare;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.model.FileUploadModel;
import com.selmelia.weike.android.service.mycircle.TopicService;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TopicService sends a topic with pictures and voice to a circle (/circle/share.json). */
public class TopicServiceTest extends ShareServiceTestBase {

    /**
     * images are local JPEG paths; sounds is either a name already on the file server or null.
     * Fails unless the last broadcast carries this share and its status equals the stored row's.
     */
    private CircleShare send(LoginedUser user, String circleId, String sounds, String... images) {
        CircleShare share = new CircleShare();
        share.setId(UUIDUtils.createId());
        share.setCircleId(circleId);
        share.setOwnerUserId(user.getUserId());
        share.setRealName(user.getNickName());
        share.setWords("周末读了一本好书");
        share.setSounds(sounds);
        share.setTimeLength(5);
        share.setShareType(1);
        handle(TopicService.class, new Intent(RuntimeEnvironment.getApplication(), TopicService.class)
                .putExtra(TopicService.SHARE_IMAGE_URLS, images).putExtra(TopicService.LOGINEDUSER, user)
                .putExtra(TopicService.SHARE, share).putExtra(TopicService.IS_SHARE, false));
        // The share is read back from the last broadcast of this action under the SHARE key; the
        // id check confirms it is the share just sent.
        CircleShare sent = lastExtra(Constants.CIRCLE_NOTICE_UPDATE, TopicService.SHARE);
        assertEquals(share.getId(), sent.getId());
        assertEquals(sent.getStatus(), row("circle_share", "id", sent.getId()).getIntValue("status"));
        return sent;
    }

    @Test
    public void topicWithPicturesAndVoiceReachesTheCircle() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String voice = media("topic.amr", "#!AMR\ntopic");
        // Uploads the voice clip directly with the user's ticket and keeps the message field of
        // the JSON reply as its stored name.
        String stored = JSON.parseObject(new FileUploadModel().uploadFileToWpSync(user.getWebsiteConfig().getEtohUrl()
                + "/uploadSound.htm?ticket=" + user.getTicket(), new File(voice))).getString("message");
        String[] images = {jpeg("topic1.jpg", 900, 700), jpeg("topic2.jpg", 500, 400)};

        CircleShare sent = send(user, "q8001", stored, images);

        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent.getStatus());
        Map<String, String> post = post("/circle/share.json", "shareId", sent.getId());
        assertEquals("q8001", post.get("circleId"));
        assertEquals(user.getTicket(), post.get("ticket"));
        assertEquals("1", post.get("storeType"));
        // The stored name passes through unchanged, and the backend file under it holds the voice
        // bytes.
        assertEquals(stored, post.get("sounds"));
        assertArrayEquals(bytes(voice), backend.file(post.get("sounds")));
        String[] pics = post.get("pics").split(",");
        assertEquals(2, pics.length);
        for (String pic : pics) {
            assertTrue(pic, pic.endsWith("/s.jpg") && backend.file(pic).length > 0);
            // The post holds the bare uploaded names, while the broadcast share's pics holds each
            // name prefixed with the file server's base address.
            assertTrue(sent.getPics().contains("http://fileserver.example/" + pic));
        }
        JSONArray kept = backend.state().getJSONArray("circleShares");
        // The broadcast creationTime must equal the receivedTime the backend recorded for its
        // latest circle share.
        assertEquals(kept.getJSONObject(kept.size() - 1).getLongValue("receivedTime"), sent.getCreationTime());
    }

    @Test
    public void topicToAMissingCircleEndsFailed() throws Exception {
        LoginedUser user = signIn("parent01", "123456");

        // Circle q-none is expected to be unknown to the backend, so the share ends with FAILURE
        // status.
        CircleShare sent = send(user, "q-none", null, jpeg("topic3.jpg", 400, 300));

        assertEquals(ShareStatusEnum.FAILURE.getValue(), sent.getStatus());
    }
}
