/*
 * Uploads a learning-circle share's picture and video in the background, then posts the share
 * record to the main site and tells the rest of the app how it went. Each request runs on the
 * IntentService worker thread: it reads the user and share from the intent, checks the network and
 * the text, then uploads the files to one of two stores chosen by a per-user setting. Results pass
 * between the steps through instance fields that are reset at the start of each request. Every
 * path, success or failure, ends in one broadcast that carries the share with its final status.
 */
package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.LearningUserCenterDao;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.model.FileUploadModel;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.ForbiddenWordsHttpUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService queues start intents and handles them one at a time on a single worker thread, so
 * the per-request fields below are never touched by two requests at once.
 */
public class UploadLearingVideoService extends IntentService {
    /**
     * Intent extra keys: callers must put a serializable LoginedUser under LOGINEDUSER and a
     * LearningCircle under SHARE, because both are cast and dereferenced before any check.
     */
    public static final String LOGINEDUSER = "loginedUser";
    public static final String SHARE = "share";
    public static final String TAG = "UploadLearingVideoService";
    
    /**
     * Shared by every request. Its synchronous upload calls block the worker thread, which is why
     * they can be called inline here.
     */
    private final FileUploadModel fileUploadModel = new FileUploadModel();
    private LearningUserCenterDao learningUserCenterDao = DBManager.getLearningUserCenterDao();
    
    /**
     * Per-request state, overwritten in onHandleIntent. The upload helpers fill the two paths, and
     * uploadVideo reads them when it builds the post.
     */
    private LoginedUser loginedUser;
    private String videoPath;
    private String videoThumbnailPath;
    /**
     * 是否使用云盘
     */
    private boolean isYpy;
    private LearningCircle learningCircle;
    
    public UploadLearingVideoService()
    {
        super("UploadLearingVideoService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        loginedUser = (LoginedUser)intent.getSerializableExtra(LOGINEDUSER);
        // Clears the paths left by the previous request so that a share without a video does not
        // send an old "sounds" value.
        videoPath = videoThumbnailPath = null;
        // The user's "enable" notice state picks the store for this request. When it is true,
        // files go through the Upy helpers; otherwise they go to the site's own upload endpoints.
        isYpy = new NoticeDB(this, loginedUser.getUserId()).getNoticeState("enable");
        
        learningCircle = (LearningCircle)intent.getSerializableExtra(SHARE);
        // Status starts as FAILURE, so every early return broadcasts a failure unless uploadVideo
        // later sets SUCCESS.
        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
        
        if (!ContextUtils.hasNetwork(this)) {
            ToastUtils.displayTextShort2Ui(this, "发送失败，请先连接Wifi或蜂窝网络");
            broadcastLearningCircle();
            return;
        }
        
        /**
         * 文字敏感词汇验证
         */
        if (!Validators.isEmpty(learningCircle.getWords())) {
            // Runs only when there is text. A failed check stops the share: forbidden words mark
            // it SENSITIVE, and any other failure keeps FAILURE and shows the server's message.
            Results results = ForbiddenWordsHttpUtils.queryForbiddenWords(this, loginedUser, learningCircle.getWords());
            if (!results.isSuccess()) {
                if (results.isForbidden()) {
                    LogUtils.error(TAG, "发现敏感词");
                    learningCircle.setStatus(ShareStatusEnum.SENSITIVE.getValue());
                    ToastUtils.displayTextShort2Ui(this, "文字中含有敏感词，禁止发送");
                    broadcastLearningCircle();
                    return;
                } else {
                    ToastUtils.displayTextShort2Ui(this, results.getMessage());
                    broadcastLearningCircle();
                    return;
                }
            }
        }
        
        try {
            // The pics field holds the local picture path before the upload and the uploaded path
            // or URL after it.
            if (!Validators.isEmpty(learningCircle.getPics())) {
                if (isYpy) {
                    String filePath = learningCircle.getPics();
                    // Derives the remote file id from the local file name. For example,
                    // "/sdcard/a/clip.jpg" gives fileName "clip.jpg" and fileId "clip". A path
                    // with no slash, or a name with no dot or starting with a dot, ends with an
                    // empty id and gets a generated UUID instead.
                    int index = filePath.lastIndexOf("/");
                    String fileName = "";
                    int dotIndex;
                    if (index != -1) {
                        fileName = filePath.substring(index + 1);
                    }
                    dotIndex = fileName.lastIndexOf(".");
                    String fileId = "";
                    if (dotIndex != -1) {
                        fileId = fileName.substring(0, dotIndex);
                    }
                    if (fileId.equals("")) {
                        fileId = UUIDUtils.createId();
                    }
                    
                    if (!uploadImage2Upy(learningCircle.getPics(), fileId)) {
                        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
                        broadcastLearningCircle();
                        return;
                    }
                } else {
                    if (!uploadImage2Wp()) {
                        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
                        broadcastLearningCircle();
                        return;
                    }
                }
            }
            
            // The sounds field holds the local video path. The same file-id rule as for the
            // picture applies.
            if (!Validators.isEmpty(learningCircle.getSounds())) {
                if (isYpy) {
                    String filePath = learningCircle.getSounds();
                    int index = filePath.lastIndexOf("/");
                    String fileName = "";
                    int dotIndex;
                    if (index != -1) {
                        fileName = filePath.substring(index + 1);
                    }
                    dotIndex = fileName.lastIndexOf(".");
                    String fileId = "";
                    if (dotIndex != -1) {
                        fileId = fileName.substring(0, dotIndex);
                    }
                    if (fileId.equals("")) {
                        fileId = UUIDUtils.createId();
                    }
                    
                    if (!uploadVideo2Upy(learningCircle.getSounds(), fileId)) {
                        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
                        broadcastLearningCircle();
                        return;
                    }
                } else {
                    if (!uploadVideo2Wp()) {
                        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
                        broadcastLearningCircle();
                        return;
                    }
                }
            }
            
            // 提交数据到主站
            uploadVideo();
        } catch (Throwable e) {
            LogUtils.error("error.out", e.getMessage(), e);
            learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
            broadcastLearningCircle();
        }
        
    }
    
    /**
     * 上传缩略图到又盘
     * @param filePath
     * @param filename
     */
    private boolean uploadImage2Upy(String filePath, String filename)
    {
        // 上传到又盘
        String dest = "/upload/study/" + DateUtils.getIndexName() + (filename + "/m.jpg");
        
        Result<String> resultCallBack = fileUploadModel.uploadFileToUpySync(this, filePath, dest);
        if (resultCallBack.isSuccess()) {
            // The store returns the saved path. pics becomes a full URL for display, while
            // pictures keeps the bare path, and uploadVideo posts pictures as "pics".
            videoThumbnailPath = resultCallBack.getValue();
            learningCircle.setPics("http://files.example/" + videoThumbnailPath);
            learningCircle.setPictures(videoThumbnailPath);
        } else {
            ToastUtils.displayTextShort2Ui(this, "云上传视频缩略图失败");
            return false;
        }
        return true;
    }
    
    /**
     * 上传视频到又盘
     * @param filePath
     * @param filename
     */
    private boolean uploadVideo2Upy(String filePath, String filename)
    {
        // 上传到又盘
        String dest = "/upload/study/" + DateUtils.getIndexName() + (filename + ".mp4");
        
        Result<String> resultCallBack = fileUploadModel.uploadFileToUpySync(this, filePath, dest);
        if (resultCallBack.isSuccess()) {
            videoPath = resultCallBack.getValue();
        } else {
            ToastUtils.displayTextShort2Ui(this, "云上传视频失败");
            return false;
        }
        return true;
    }
    
    /**
     * 上传图片到服务器
     */
    private boolean uploadImage2Wp()
    {
        // The login ticket goes in the query string to authorize the upload.
        String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadImage.htm?ticket=" + loginedUser.getTicket();
        String result = fileUploadModel.uploadFileToWpSync(url, new File(learningCircle.getPics()));
        
        LogUtils.debug("debug.out", result);
        
        // An empty response counts as failure. Later, a JSON body whose "message" is empty also
        // fails, but without a toast.
        if (Validators.isEmpty(result)) {
            ToastUtils.displayTextShort2Ui(this, "图片上传服务器失败");
            return false;
        }
        
        try {
            JSONObject object = new JSONObject(result);
            // The "message" field carries the stored path. If the key is missing, getString throws
            // a JSONException, which the catch below turns into failure.
            String message = object.getString("message");
            if (!Validators.isEmpty(message)) {
                videoThumbnailPath = message;
                // Unlike the Upy path, pics and pictures get the same server-returned value here.
                learningCircle.setPics(videoThumbnailPath);
                learningCircle.setPictures(videoThumbnailPath);
            } else {
                return false;
            }
        } catch (Throwable e) {
            LogUtils.error("error.out", e.getMessage(), e);
            ToastUtils.displayTextShort2Ui(this, "图片上传服务器错误");
            return false;
        }
        return true;
    }
    
    /**
     * 上传视频文件
     */
    private boolean uploadVideo2Wp()
    {
        String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadSound.htm?ticket=" + loginedUser.getTicket();
        String result = fileUploadModel.uploadFileToWpSync(url, new File(learningCircle.getSounds()));
        if (Validators.isEmpty(result)) {
            ToastUtils.displayTextShort2Ui(this, "视频上传服务器失败");
            return false;
        }
        
        LogUtils.debug("debug.out", result);
        try {
            JSONObject object = new JSONObject(result);
            // As with the image, "message" holds the stored path. It goes into videoPath for the
            // post.
            String message = object.getString("message");
            if (!Validators.isEmpty(message)) {
                videoPath = message;
            } else {
                return false;
            }
        } catch (Throwable e) {
            LogUtils.error("error.out", e.getMessage(), e);
            ToastUtils.displayTextShort2Ui(this, "视频上传服务器失败");
            return false;
        }
        return true;
    }
    
    /**
     * 提交数据到主站 /usershare/share.htm
     */
    private void uploadVideo()
    {
        // 请求服务器参数
        Map<String, String> params = new HashMap<String, String>();
        // Posts the share's fields plus the uploaded paths. picsTip and sounds are added only when
        // they are non-empty, so a share without a video sends no "sounds" key.
        params.put("id", learningCircle.getId());
        params.put("userId", loginedUser.getUserId());
        params.put("words", learningCircle.getWords());
        params.put("pics", learningCircle.getPictures());
        if (!Validators.isEmpty(learningCircle.getPicsTip())) {
            params.put("picsTip", learningCircle.getPicsTip());
        }
        if (!Validators.isEmpty(videoPath)) {
            params.put("sounds", videoPath);
        }
        params.put("timeLength", String.valueOf(learningCircle.getTimeLength()));
        params.put("shareType", String.valueOf(learningCircle.getShareType()));
        // Tells the site which store holds the files: "1" for the Upy store and "0" for the site's
        // own upload endpoints.
        params.put("storeType", isYpy ? "1" : "0");
        // The creation time is sent as epoch milliseconds from the device clock.
        params.put("creationTime", "" + new Date().getTime());
        params.put("ticket", loginedUser.getTicket());
        
        try {
            String result =
                HttpUtils.requestURLPost(loginedUser.getWebsiteConfig().getEtohUrl() + "/usershare/share.htm", params,
                    loginedUser.getTicket());
            
            LogUtils.debug(TAG, "分享返回!" + result);
            
            // An empty reply shows no toast and leaves the status at FAILURE.
            if (!StringUtils.isEmpty(result)) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only a "success" value equal to "1" counts. The share is then marked SUCCESS
                    // and saved through the local DAO; any other value keeps FAILURE.
                    if ("1".equals(object.getString("success"))) {
                        learningCircle.setStatus(ShareStatusEnum.SUCCESS.getValue());
                        learningUserCenterDao.addLearningUserCenter(learningCircle);
                    } else {
                        ToastUtils.displayTextShort2Ui(this, "亲，通知提交失败了，请重试一下");
                    }
                } catch (JSONException e) {
                    LogUtils.error(TAG, "异常!", e);
                    ToastUtils.displayTextShort2Ui(this, "提交分享数据返回错误");
                }
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "异常!", e);
            ToastUtils.displayTextShort2Ui(this, "提交分享数据错误");
        }
        
        // Sits after both try blocks, so the broadcast goes out whether the post succeeded, failed
        // or threw.
        broadcastLearningCircle();
    }
    
    /**
     * 广播我的圈返回
     */
    private void broadcastLearningCircle()
    {
        // Receivers registered for this action read the share from the "learningCircle" extra and
        // use its status to show the outcome.
        Intent intent = new Intent(Constants.LEARNING_CIRCLE_SHARE_CHANGE);
        intent.putExtra("learningCircle", learningCircle);
        sendBroadcast(intent);
    }
    
}
