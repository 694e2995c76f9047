package com.selmelia.weike.android.model;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: FileUploadModel's synchronous uploads to UpYun and to the site. */
public class FileUploadModelTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    static File writeFile(String name, String content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void uploadsToUpYunAndToTheSite() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        File clip = writeFile("clip.amr", "#!AMR\nclip-bytes");

        Result<String> up = new FileUploadModel().uploadFileToUpySync(app, clip.getPath(), "/upload/study/t/clip.amr");
        assertTrue(up.isSuccess());
        assertEquals("/upload/study/t/clip.amr", up.getValue());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), backend.file("/upload/study/t/clip.amr"));

        String reply = new FileUploadModel().uploadFileToWpSync(user.getWebsiteConfig().getEtohUrl() + "/uploadImage.htm", clip);
        assertEquals("1", JSON.parseObject(reply).getString("success"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), backend.file(JSON.parseObject(reply).getString("message")));
    }

    /** A wrong UpYun secret is refused (logged to respLog.log); with no network nothing is sent. */
    @Test
    public void failedUploadsReturnAFailedResult() throws Exception {
        signIn("parent01", "123456");
        File clip = writeFile("clip2.amr", "#!AMR\nother");
        new NoticeDB(app, "upYun").setStringValue("apiSecret", "wrong-secret");
        Result<String> up = new FileUploadModel().uploadFileToUpySync(app, clip.getPath(), "/upload/study/t/clip2.amr");
        assertFalse(up.isSuccess());
        assertNull(backend.file("/upload/study/t/clip2.amr"));
        String log = new String(Files.readAllBytes(new File(Constants.LOG_OUT_PATH + "respLog.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("UPYUN:/upload/study/t/clip2.amr") && log.contains("403 signature error"));

        int sent = backend.requests("/weikefile/").size();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(new FileUploadModel().uploadFileToUpySync(app, clip.getPath(), "/upload/study/t/clip3.amr").isSuccess());
        assertEquals(sent, backend.requests("/weikefile/").size());
    }
}
