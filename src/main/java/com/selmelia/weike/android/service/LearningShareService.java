/*
 * Publishes a learning-circle share in the background. onHandleIntent reads the user and the share
 * from the intent and marks the share as failed up front. It then checks the network and, for DOC
 * and WEB shares, forbidden words, uploads any images, and finally calls uploadShare to post the
 * share. With isYpy set, images are first cut into local files and sent one after another through
 * upyUpload, each success callback starting the next upload; otherwise uploadImage sends the
 * original files in turn. Both paths share index, imagePaths, filePathMap and
 * allSelectImageUrlList, and each failure branch, like the end of uploadShare, calls
 * broadcastLearningCircle.
 */
package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.LearningCircleDao;
import com.selmelia.weike.android.db.LearningUserCenterDao;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.ForbiddenWordsHttpUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.ImageCuttingUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空间分享服务
 */
public class LearningShareService extends IntentService {
    
    /**
     * Serves as the log tag and as the worker-thread name that the constructor passes to
     * IntentService.
     */
    private static String TAG = "LearningShareService";
    
    private LoginedUser loginedUser;
    
    private LearningCircle learningCircle;
    
    /**
     * Local image paths split from the share's comma-separated pics; stays null when pics is
     * empty.
     */
    private String[] imagePaths;
    
    private LearningUserCenterDao learningUserCenterDao = DBManager.getLearningUserCenterDao();
    
    private LearningCircleDao learningCircleDao = DBManager.getLearningCircleDao();
    
    /**
     * Read from this user's NoticeDB "enable" state; it selects the upyUpload path, makes
     * uploadShare prefix image URLs with a file host and sends storeType "1".
     */
    private boolean isYpy;
    
    /**
     * Results of finished uploads, in upload order, which uploadShare joins with commas. On the
     * isYpy path only the "m" or "s" upload results are added, never the "l" ones.
     */
    private List<String> allSelectImageUrlList = new ArrayList<String>();
    
    /**
     * For a single image, keys "m" and "l" hold local file paths; for several images, "id"+n,
     * "s"+n and "l"+n hold image n's generated id and paths, so "s1" is the small file of the
     * second image.
     */
    private Map<String, String> filePathMap = new HashMap<String, String>();
    
    /**
     * Position of the image now uploading, shared by the upyUpload callbacks and uploadImage;
     * onHandleIntent resets it to 0 for each intent.
     */
    private int index = 0;
    
    private NoticeDB noticeDB;
    
    public LearningShareService(){
        super(TAG);
    }
    
    /**
     * Runs once per start intent and expects the extras "loginedUser" and "learningCircle" to be
     * present.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug(TAG, "come in !");
        loginedUser = (LoginedUser) intent.getSerializableExtra("loginedUser");
        noticeDB = new NoticeDB(this,loginedUser.getUserId());
        isYpy = noticeDB.getNoticeState("enable");
        learningCircle = (LearningCircle) intent.getSerializableExtra("learningCircle");
        // Starting at FAILURE means every early broadcast reports failure; only a server reply of
        // success in uploadShare changes it to SUCCESS.
        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
        if (!ContextUtils.hasNetwork(this)) {
            ToastUtils.displayTextShort2Ui(this, "发送失败，请先连接Wifi或蜂窝网络");
            broadcastLearningCircle();
            return;
        }
        
        // Only DOC and WEB shares are checked for forbidden words. A forbidden result sets
        // SENSITIVE, any other failed check shows the server's message, and both stop before any
        // upload.
        if (learningCircle.getShareType() == ShareTypeEnum.DOC.getValue() || learningCircle.getShareType() == ShareTypeEnum.WEB.getValue()) {
            Results results = ForbiddenWordsHttpUtils.queryForbiddenWords(this, loginedUser, learningCircle.getWords());
            if (!results.isSuccess()) {
                if (results.isForbidden()) {
                    LogUtils.error(TAG, "发现敏感词");
                    learningCircle.setStatus(ShareStatusEnum.SENSITIVE.getValue());
                    ToastUtils.displayTextShort2Ui(this, "文字中含有敏感词，禁止发送");
                    broadcastLearningCircle();
                    return;
                }
                ToastUtils.displayTextShort2Ui(this, results.getMessage());
                broadcastLearningCircle();
                return;
            }
        }
        
        // Fields outlive a single intent, so leftovers from a previous share are cleared before
        // they can mix into this one.
        imagePaths = null;
        index = 0;
        allSelectImageUrlList.clear();
        filePathMap.clear();
        String pics = learningCircle.getPics();
        if (!TextUtils.isEmpty(pics)) {
            imagePaths = pics.split(",");
        }
        
        if (imagePaths != null && imagePaths.length != 0) {
            if (isYpy) {
                // A single image gets one generated id with an "m" and an "l" file cut from it,
                // and its upload chain starts with "m".
                if (imagePaths.length == 1) {
                    String id = UUIDUtils.createId();
                    filePathMap.put("m", Constants.LEARNING_CIRCLE_IMAGE_PATH + id + "/m");
                    filePathMap.put("l", Constants.LEARNING_CIRCLE_IMAGE_PATH + id + "/l");
                    try {
                        // 压缩图片
                        ImageCuttingUtils
                                .cutingMiddleImage(this, Uri.parse("file://" + imagePaths[0]), filePathMap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.error(TAG, "图片压缩异常", e);
                        ToastUtils.displayTextShort2Ui(this, "图片处理异常啦，请重试");
                        broadcastLearningCircle();
                        return;
                    }
                    upyUpload(filePathMap.get("m"), id, "m", "m");
                } else {
                    // Every image is cut before any upload starts, so a cutting error aborts the
                    // share with nothing sent yet.
                    int tempIndex = 0;
                    for (String imagePath : imagePaths) {
                        String id = UUIDUtils.createId();
                        String smallPath = Constants.LEARNING_CIRCLE_IMAGE_PATH + id + "/s";
                        String largePath = Constants.LEARNING_CIRCLE_IMAGE_PATH + id + "/l";
                        filePathMap.put("id" + tempIndex, id);
                        filePathMap.put("s" + tempIndex, smallPath);
                        filePathMap.put("l" + tempIndex, largePath);
                        try {
                            Map<String, String> tempMap = new HashMap<String, String>();
                            tempMap.put("s", smallPath);
                            tempMap.put("l", largePath);
                            // 压缩图片
                            ImageCuttingUtils.cutSmallImage(this, Uri.parse("file://" + imagePath), tempMap);
                        } catch (IOException e) {
                            e.printStackTrace();
                            LogUtils.error(TAG, "图片压缩异常", e);
                            ToastUtils.displayTextShort2Ui(this, "图片处理出错啦，请重试");
                            broadcastLearningCircle();
                            return;
                        }
                        tempIndex++;
                    }
                    // Starts the chain at index 0 with key "s0"; the success callbacks in
                    // upyUpload carry it on through the remaining images.
                    upyUpload(filePathMap.get("s" + index), filePathMap.get("id" + index), "s" + index, "s");
                }
            } else {
                // Without isYpy, the original files are uploaded unchanged, starting from index 0.
                uploadImage();
            }
        } else {
            LogUtils.debug(TAG, "无图!");
            // No images: the share is posted at once with an empty path, so no picsTip is set.
            uploadShare("");
        }
        
    }
    
    /**
     * Uploads one local file with CloudUploadTask; key says which file it is and type says which
     * chain (single "m" or multi "s") the callbacks continue. The remote name uses only the key's
     * first letter, so key "l2" with id "abc" goes to "/upload/study/" + index name + "abc/l.jpg".
     */
    private void upyUpload(String filePath, final String id, final String key, final String type) {
        Params params = new Params(filePath);
        String keyTemp = key.length() > 0 ? key.substring(0, 1) : key;
        String url = "/upload/study/" + DateUtils.getIndexName() + id + "/" + keyTemp + ".jpg";
        CloudUploadTask task = new CloudUploadTask(this, false, url);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results results) {
                // For a single image the order is m, then l, then uploadShare with the "m" path.
                // For two images it is s0, l0, index becomes 1, s1, l1, index becomes 2, which
                // equals the length, so uploadShare runs with the "s0" path and the list holds the
                // s0 and s1 results.
                if (type.equals("m")) {
                    if (key.equals("m")) {
                        String pics = (String) results.getObject();
                        allSelectImageUrlList.add(pics);
                        upyUpload(filePathMap.get("l"), id, "l", "m");
                    } else if (key.equals("l")) {
                        uploadShare(filePathMap.get("m"));
                    }
                } else if (type.equals("s")) {
                    if (key.equals("s" + index)) {
                        String pics = (String) results.getObject();
                        allSelectImageUrlList.add(pics);
                        upyUpload(filePathMap.get("l" + index), filePathMap.get("id" + index), "l" + index, "s");
                    } else if (key.equals("l" + index)) {
                        index++;
                        if (index == imagePaths.length) {
                            uploadShare(filePathMap.get("s0"));
                        } else {
                            upyUpload(filePathMap.get("s" + index), filePathMap.get("id" + index), "s" + index, "s");
                        }
                    }
                }
            }
        });
        // Any failed upload ends the chain: later images are not sent and the listeners get
        // FAILURE.
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results results) {
                ToastUtils.displayTextShort2Ui(LearningShareService.this, "云上传失败");
                broadcastLearningCircle();
            }
        });
        
        task.execute(params);
    }
    
    /**
     * Uploads imagePaths[index] and, from its success callback, calls itself for the next index,
     * so files go one at a time in order; after the last one it posts the share with an empty
     * path, so no picsTip is set.
     */
    private synchronized void uploadImage() {
        String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadImage.htm?" + "ticket="
                + loginedUser.getTicket();
        LogUtils.error(TAG, "图!" + imagePaths[index]);
        
        HttpUtils.uploadFile(url, new File(imagePaths[index]), new RequestCallBack<String>() {
            
            @Override
            public void onSuccess(String result) {
                LogUtils.error(TAG, "图返回!" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    // The reply's "message" field is taken as the image URL; a non-JSON reply or a
                    // missing field lands in the catch below and stops the chain.
                    String imageUrl = json.getString("message");
                    allSelectImageUrlList.add(imageUrl);
                    index += 1;
                    if (index < imagePaths.length) {
                        uploadImage();
                    } else {
                        uploadShare("");
                    }
                } catch (Exception e) {
                    ToastUtils.displayTextShort2Ui(LearningShareService.this, "图片上传异常");
                    LogUtils.error(TAG, "异常!", e);
                    broadcastLearningCircle();
                }
            }
            
            @Override
            public void onFailure(Throwable ex, int errorNo, String strMsg) {
                ToastUtils.displayTextShort2Ui(LearningShareService.this, "图片上传失败");
                broadcastLearningCircle();
            }
        });
        
    }
    
    /**
     * Fills the share's picture fields from the uploaded results and, when filePath is non-empty,
     * its picsTip; it then posts everything on a new thread and broadcasts the outcome.
     */
    private void uploadShare(final String filePath) {
        if (allSelectImageUrlList.size() > 0) {
            StringBuffer allSelectImageBuffer = new StringBuffer();
            StringBuffer picturesBuffer = new StringBuffer();
            for (String imageUrl : allSelectImageUrlList) {
                
                // With isYpy, pics gets the file-host prefix while pictures keeps the bare keys,
                // and pictures is what gets posted for non-WEB shares.
                if (isYpy) {
                    allSelectImageBuffer.append("http://files.example/" + imageUrl + ",");
                    picturesBuffer.append(imageUrl + ",");
                } else {
                    allSelectImageBuffer.append(imageUrl + ",");
                    picturesBuffer.append(imageUrl + ",");
                }
            }
            // The list is non-empty here, so each buffer ends in a comma to drop: ["a","b"] builds
            // "a,b," and becomes "a,b".
            String pics = allSelectImageBuffer.substring(0, allSelectImageBuffer.length() - 1);
            String pictures = picturesBuffer.substring(0, picturesBuffer.length() - 1);
            learningCircle.setPics(pics);
            learningCircle.setPictures(pictures);
        }
        
        // Only the bounds are decoded, giving the image size without loading pixels; a 640x480
        // file yields picsTip "640,480".
        if (!Validators.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);// 只读取图片尺寸，不生成bitmap
            learningCircle.setPicsTip(options.outWidth + "," + options.outHeight);
            LogUtils.debug("picsTip", options.outWidth + "," + options.outHeight);
        }
        
        // The POST runs on its own named thread instead of the thread that called uploadShare.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", learningCircle.getId());
                params.put("userId", loginedUser.getUserId());
                params.put("words", learningCircle.getWords());
                // WEB shares send their cover picture, title, remark, link and publicId; all other
                // types send the uploaded pictures and the document name as title.
                if (learningCircle.getShareType() == ShareTypeEnum.WEB.getValue()) {
                    params.put("pics", learningCircle.getWebCoverPic());
                    params.put("title", learningCircle.getWebTitle());
                    params.put("remark", learningCircle.getWebRemark());
                    params.put("linkUrl", learningCircle.getWebUrl());
                    params.put("publicId", learningCircle.getWebParam());
                } else {
                    params.put("pics", learningCircle.getPictures());
                    params.put("title", learningCircle.getDocName());
                }
                params.put("picsTip", learningCircle.getPicsTip());
                params.put("sounds", learningCircle.getSounds());
                params.put("docs", learningCircle.getDocId());
                params.put("timeLength", "" + learningCircle.getTimeLength());
                params.put("shareType", "" + learningCircle.getShareType());
                // Tells the server which upload path stored the images: "1" for upyUpload, "0" for
                // uploadImage.
                params.put("storeType", isYpy?"1":"0");
                params.put("creationTime", "" + new Date().getTime());
                params.put("ticket", loginedUser.getTicket());
                
                try {
                    String result = HttpUtils.requestURLPost(loginedUser.getWebsiteConfig().getEtohUrl()
                            + "/usershare/share.htm", params, loginedUser.getTicket());
                    LogUtils.debug(TAG, "分享返回!" + result);
                    if (!StringUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Only a "success" value of exactly "1" marks the share SUCCESS and
                            // stores it in the user-center DAO; any other reply leaves it at
                            // FAILURE.
                            if ("1".equals(json.getString("success"))) {
                                learningCircle.setStatus(ShareStatusEnum.SUCCESS.getValue());
                                learningUserCenterDao.addLearningUserCenter(learningCircle);
                            }
                        } catch (JSONException e) {
                            LogUtils.error(TAG, "异常!", e);
                            ToastUtils.displayTextShort2Ui(LearningShareService.this, "提交分享数据返回错误");
                        }
                        
                    }
                    
                } catch (Exception e) {
                    LogUtils.error(TAG, "异常!", e);
                    ToastUtils.displayTextShort2Ui(LearningShareService.this, "提交分享数据错误");
                }
                
                // Success or failure toasts, and the save to the circle DAO, happen only for DOC
                // and WEB shares.
                if (learningCircle.getShareType() == ShareTypeEnum.DOC.getValue()
                        || learningCircle.getShareType() == ShareTypeEnum.WEB.getValue()) {
                    if (learningCircle.getStatus() == ShareStatusEnum.SUCCESS.getValue()) {
                        ToastUtils.displayTextShort2Ui(LearningShareService.this, "分享成功");
                        learningCircleDao.addLearningCircle(learningCircle);
                    } else {
                        ToastUtils.displayTextShort2Ui(LearningShareService.this, "分享失败");
                    }
                }
                // Runs whether or not the POST succeeded, so listeners always receive the final
                // status after a post.
                broadcastLearningCircle();
            }
        };
        thread.setName("learningShareService");
        thread.start();
    }
    
    /**
     * Sends the current share, with its status, under Constants.LEARNING_CIRCLE_SHARE_CHANGE, but
     * only when its type is not DOC or is WEB; other DOC outcomes are not broadcast.
     */
    private void broadcastLearningCircle() {
        if (learningCircle.getShareType() != ShareTypeEnum.DOC.getValue()
                || learningCircle.getShareType() == ShareTypeEnum.WEB.getValue()) {
            Intent intent = new Intent(Constants.LEARNING_CIRCLE_SHARE_CHANGE);
            intent.putExtra("learningCircle", learningCircle);
            
            sendBroadcast(intent);
        }
    }
}
