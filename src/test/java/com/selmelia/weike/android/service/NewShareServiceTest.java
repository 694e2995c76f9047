/*
 * Drives NewShareService through its intent queue and checks, for each kind of class-circle share,
 * what reaches the backend, what is broadcast and what is stored locally. Each test signs in and
 * builds GroupShare objects with share(), wraps them with intent() and runs them through handle().
 * It then finds the backend request by share id with post() and the final broadcast with sent().
 * The user field must be set before intent() is called. sent() also compares the broadcast status
 * with the stored group_share row, so each status assertion covers both.
 */
package com.selmelia.weike.android.service;

import android.content.Intent;

import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.GroupShare;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Vote;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.service.clazzcircle.NewShareService;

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

/** NewShareService sends class-circle notices (/group/sendGroupNotice.htm) and document shares (/usershare/share.htm). */
public class NewShareServiceTest extends ShareServiceTestBase {
    /**
     * Set at the start of each test; intent() puts it in the intent as the logged-in user, so it
     * must be assigned before any intent is built.
     */
    private LoginedUser user;

    /**
     * Every share gets a fresh id, so post() and sent() can tell its request and broadcast apart
     * from the others sent in the same test. pics and sounds are comma-joined local paths or null.
     */
    private GroupShare share(int shareType, String words, String pics, String sounds) {
        GroupShare share = new GroupShare();
        share.setId(UUIDUtils.createId());
        share.setGroupId("k7001");
        share.setType(1);
        share.setShareType(shareType);
        share.setWords(words);
        share.setPics(pics);
        share.setSounds(sounds);
        return share;
    }

    private Intent intent(GroupShare share) {
        return new Intent(RuntimeEnvironment.getApplication(), NewShareService.class)
                .putExtra(NewShareService.LOGINED_USER, user).putExtra(NewShareService.SHARE, share);
    }

    /** The share as last broadcast, checked against its local row. */
    private GroupShare sent(GroupShare share) {
        GroupShare sent = null;
        // Scans every broadcast of that action, oldest first, and overwrites sent on each id
        // match, so a later status update replaces an earlier one.
        for (Intent i : broadcasts(Constants.CLASS_CIRCLE_SHARE_CHANGE)) {
            GroupShare s = (GroupShare) i.getSerializableExtra("groupShare");
            sent = s.getId().equals(share.getId()) ? s : sent;
        }
        // Requires at least one matching broadcast, whose status must equal the status field in
        // the JSON data of the share's group_share row.
        assertEquals(sent.getStatus(), row("group_share", "share_id", share.getId()).getIntValue("status"));
        return sent;
    }

    @Test
    public void noticesAndSharesOfEachKindReachTheBackend() throws Exception {
        user = signIn("teacher01", "654321");
        String[] images = {jpeg("class1.jpg", 1000, 800), jpeg("class2.jpg", 600, 600)};
        String voice = media("class.amr", "#!AMR\nclass");
        // pics joins the two image paths with a comma; the voice clip goes in sounds, with a
        // length of 3.
        GroupShare pictures = share(1, "明天春游", images[0] + "," + images[1], voice);
        pictures.setTimeLength(3);
        GroupShare text = share(1, "请带好雨具", null, null);
        GroupShare vote = share(9, "春游去哪里", null, null);
        vote.setVoteText("公园,动物园");
        vote.setVote(new Vote());
        vote.getVote().setOptionList(Arrays.asList("公园", "动物园"));
        GroupShare doc = share(6, "学期计划", null, null);
        doc.setDocId("doc01");
        doc.setDocName("学期计划.docx");
        // All four intents go to one service instance in order: pictures and voice (type 1), text
        // only (type 1), vote (type 9) and document (type 6).
        handle(NewShareService.class, intent(pictures), intent(text), intent(vote), intent(doc));

        // storeType 1 is expected for the picture share, while the video share in the next test
        // expects 0.
        Map<String, String> post = post("/group/sendGroupNotice.htm", "id", pictures.getId());
        assertEquals("1", post.get("storeType"));
        assertEquals("k7001", post.get("groupId"));
        List<String> pics = Arrays.asList(post.get("pics").split(","));
        assertEquals(2, pics.size());
        for (String pic : pics) {
            // Pictures are stored under names ending in /s.jpg rather than as the original bytes,
            // so only a non-empty file is checked here, while the voice clip must match byte for
            // byte.
            assertTrue(pic, pic.endsWith("/s.jpg") && backend.file(pic).length > 0);
        }
        assertArrayEquals(bytes(voice), backend.file(post.get("sounds")));
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent(pictures).getStatus());

        post = post("/group/sendGroupNotice.htm", "id", text.getId());
        assertEquals("请带好雨具", post.get("words"));
        // A text-only share sends no pics or sounds fields at all.
        assertNull(post.get("pics"));
        assertNull(post.get("sounds"));
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent(text).getStatus());

        // The vote's options reach the backend as optionContent, equal to the comma-joined
        // voteText.
        assertEquals("公园,动物园", post("/group/sendGroupNotice.htm", "id", vote.getId()).get("optionContent"));
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent(vote).getStatus());

        // Type 6 shares go to a different path, with docId sent as docs and docName as title.
        post = post("/usershare/share.htm", "id", doc.getId());
        assertEquals("doc01", post.get("docs"));
        assertEquals("学期计划.docx", post.get("title"));
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent(doc).getStatus());
    }

    @Test
    public void videoGoesThroughTheSiteUploads() throws Exception {
        user = signIn("teacher01", "654321");
        // Notices are disabled in NoticeDB for this user before sending; the share is still
        // expected to succeed.
        new NoticeDB(RuntimeEnvironment.getApplication(), user.getUserId()).setNoticeState("enable", false);
        String thumbnail = jpeg("class.jpg", 320, 240);
        String video = media("class.mp4", "\0\0\0\u0018ftypmp42 class");
        GroupShare share = share(8, "运动会", thumbnail, video);
        // picsTip carries the thumbnail size as width,height and must reach the backend unchanged.
        share.setPicsTip("320,240");
        handle(NewShareService.class, intent(share));

        Map<String, String> post = post("/group/sendGroupNotice.htm", "id", share.getId());
        // storeType 0 for video; both the thumbnail and the video must be stored byte for byte.
        assertEquals("0", post.get("storeType"));
        assertEquals("320,240", post.get("picsTip"));
        assertArrayEquals(bytes(thumbnail), backend.file(post.get("pics")));
        assertArrayEquals(bytes(video), backend.file(post.get("sounds")));
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent(share).getStatus());
    }

    @Test
    public void forbiddenWordsEndTheNoticeFailed() throws Exception {
        user = signIn("teacher01", "654321");
        // Counts the failure broadcasts already sent, so the last check needs exactly one new one.
        int failed = broadcasts(Constants.CLAZZ_WRITE_NOTICE_FAILED).size();
        GroupShare vote = share(9, "代开发票投票", null, null);
        vote.setVoteText("是,否");
        handle(NewShareService.class, intent(vote));

        // No request reaches the backend, yet the share is still broadcast and stored, with
        // SENSITIVE status.
        assertNull(post("/group/sendGroupNotice.htm", "id", vote.getId()));
        assertEquals(ShareStatusEnum.SENSITIVE.getValue(), sent(vote).getStatus());
        assertEquals(failed + 1, broadcasts(Constants.CLAZZ_WRITE_NOTICE_FAILED).size());
    }
}
