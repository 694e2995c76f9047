/*
 * Publishes a picture-and-voice share in the background: the service reads a LearningCircle and a
 * LoginedUser from the intent, uploads the picture and then the voice file, and finally posts the
 * share record to the site. The user's "enable" notice state picks the route. When it is true, the
 * picture is cut into "m" and "l" files, and those files plus the voice go through CloudUploadTask
 * one after another, each success callback starting the next upload. Otherwise uploadImage and
 * uploadVoice post the files to the site. Both routes end in uploadTew, and each failure branch
 * and the final post report the circle through broadcastLearningCircle.
 */
package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.LearningUserCenterDao;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.ImageCuttingUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningTewService extends IntentService {

    private static String TAG = "LearningTewService";

    private LearningCircle learningCircle;

    private LoginedUser loginedUser;

    private NoticeDB noticeDB;

    /**
     * Holds the "enable" notice state for the current user; true selects the cloud upload route
     * and is posted as storeType 1.
     */
    private boolean isYpy;

    private LearningUserCenterDao learningUserCenterDao = DBManager.getLearningUserCenterDao();

    /**
     * Keys "m" and "l" map to local paths of the cut picture files; the map stays empty on the
     * site route, which uploadTew relies on to skip reading the picture size.
     */
    private Map<String, String> filePathMap = new HashMap<String, String>();

    public LearningTewService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        learningCircle = (LearningCircle) intent.getSerializableExtra("learningCircle");
        // Status is set to failure first, so any early broadcast reports failure; only a success
        // reply in uploadTew changes it.
        learningCircle.setStatus(ShareStatusEnum.FAILURE.getValue());
        // Both a picture path and a sound path are required; if either is empty, nothing is
        // uploaded and the failed circle is broadcast at once.
        if (Validators.isEmpty(learningCircle.getPics()) || Validators.isEmpty(learningCircle.getSounds())) {
            ToastUtils.displayTextShort2Ui(this, "图说数据丢失");
            broadcastLearningCircle(learningCircle);
            return;
        }
        loginedUser = (LoginedUser) intent.getSerializableExtra("loginedUser");

        noticeDB = new NoticeDB(this, loginedUser.getUserId());
        isYpy = noticeDB.getNoticeState("enable");
        // A fresh map for each intent keeps paths from an earlier intent out of this share.
        filePathMap = new HashMap<String, String>();
        if (isYpy) {
            // One id names both cut files and the remote folder; for example, id X gives local
            // paths LEARNING_CIRCLE_IMAGE_PATH + X + "/m" and + X + "/l".
            String fileId = UUIDUtils.createId();
            filePathMap.put("m", Constants.LEARNING_CIRCLE_IMAGE_PATH + fileId + "/m");
            filePathMap.put("l", Constants.LEARNING_CIRCLE_IMAGE_PATH + fileId + "/l");
            try {
                // The uploads that follow read the files at the paths in filePathMap, so this step
                // must finish before the chain starts.
                ImageCuttingUtils.cutingMiddleImage(this, Uri.parse("file://" + learningCircle.getPics()), filePathMap);
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.displayTextShort2Ui(this, "图片处理异常啦，请重试");
                broadcastLearningCircle(learningCircle);
                return;
            }
            // Starts the chain m, then l, then voice, then uploadTew; each step is started only
            // from the previous step's success callback.
            upyUpload(filePathMap.get("m"), fileId, "m", "image", learningCircle, loginedUser, isYpy, filePathMap);
        } else {
            uploadImage(learningCircle, loginedUser, isYpy, filePathMap);
        }
    }

    /**
     * Uploads one file with CloudUploadTask. For type "image" the remote path is /upload/study/ +
     * DateUtils.getIndexName() + fileId + "/" + key + ".jpg". Any other type gets fileId + ".amr"
     * under the same prefix, so for voice the key is unused.
     */
    private void upyUpload(String filePath, final String fileId, final String key, final String type,
            final LearningCircle learningCircle, final LoginedUser loginedUser, final boolean isYpy,
            final Map<String, String> filePathMap) {
        Params params;
        String remotePath = null;
        if (type.equals("image")) {
            params = new Params(filePath);
            remotePath = "/upload/study/" + DateUtils.getIndexName() + fileId + "/" + key + ".jpg";
        } else {
            params = new Params(filePath);
            remotePath = "/upload/study/" + DateUtils.getIndexName() + fileId + ".amr";
        }
        CloudUploadTask task = new CloudUploadTask(this, false, remotePath);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results results) {
                if (type.equals("image")) {
                    if (key.equals("m")) {
                        // After "m" succeeds, pics gets the absolute form, while pictures gets the
                        // relative remote path, which uploadTew posts as "pics".
                        learningCircle.setPics("http://cloudfile.example/" + results.getObject());
                        // 本地保存的是云端相对路径
                        learningCircle.setPictures(results.getObject() + "");
                        // The large file is uploaded next under the same fileId folder.
                        upyUpload(filePathMap.get("l"), fileId, "l", "image", learningCircle, loginedUser, isYpy, filePathMap);
                    } else if (key.equals("l")) {
                        // After "l", no fields change; the voice file at the local path still held
                        // in sounds is uploaded next.
                        upyUpload(learningCircle.getSounds(), fileId, "", "voice", learningCircle, loginedUser, isYpy,
                                filePathMap);
                    }
                } else {
                    // On voice success, sounds gets the absolute form and soundVoices the relative
                    // path that is posted as "sounds".
                    learningCircle.setSounds("http://cloudfile.example/" + results.getObject());
                    learningCircle.setSoundVoices(results.getObject() + "");
                    uploadTew(learningCircle, loginedUser, isYpy, filePathMap);
                }
            }
        });
        // A failure at any step stops the chain; the broadcast carries failure status plus
        // whatever fields earlier steps already replaced.
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            public void failCallback(Results results) {
                ToastUtils.displayTextShort2Ui(LearningTewService.this, (type.equals("image") ? "图片" : "音频")
                        + "云上传失败");
                broadcastLearningCircle(learningCircle);
            }
        });
        task.execute(params);
    }

    /**
     * Site upload route. The reply's "message" replaces pics and is posted as "pics", then the voice upload starts.
     */
    private void uploadImage(final LearningCircle learningCircle, final LoginedUser loginedUser, final boolean isYpy,
            final Map<String, String> filePathMap) {
        HttpUtils.uploadFile(loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadImage.htm?ticket="
                + loginedUser.getTicket(), new File(learningCircle.getPics()), new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.debug("debug.out", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    learningCircle.setPics(jsonObject.getString("message"));
                    // On this route pictures and pics hold the same reply value, unlike the cloud
                    // route.
                    learningCircle.setPictures(learningCircle.getPics());
                    uploadVoice(learningCircle, loginedUser, isYpy, filePathMap);
                } catch (Exception e) {
                    ToastUtils.displayTextShort2Ui(LearningTewService.this, "图片上传异常");
                    LogUtils.error("error.out", e);
                    broadcastLearningCircle(learningCircle);
                }
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String strMsg) {
                ToastUtils.displayTextShort2Ui(LearningTewService.this, "图片上传失败");
                broadcastLearningCircle(learningCircle);
            }
        });
    }

    /**
     * The reply's "message" replaces sounds and is posted as "sounds".
     */
    private void uploadVoice(final LearningCircle learningCircle, final LoginedUser loginedUser, final boolean isYpy,
            final Map<String, String> filePathMap) {
        // Reads the local voice path still held in sounds; the success handler then overwrites it
        // with the site reply.
        HttpUtils.uploadFile(loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadSound.htm?ticket="
                + loginedUser.getTicket(), new File(learningCircle.getSounds()), new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.debug("debug.out", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    learningCircle.setSounds(jsonObject.getString("message"));
                    learningCircle.setSoundVoices(learningCircle.getSounds());
                    uploadTew(learningCircle, loginedUser, isYpy, filePathMap);
                } catch (Exception e) {
                    ToastUtils.displayTextShort2Ui(LearningTewService.this, "音频上传异常");
                    LogUtils.error("error.out", e);
                    broadcastLearningCircle(learningCircle);
                }
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String strMsg) {
                ToastUtils.displayTextShort2Ui(LearningTewService.this, "音频上传失败");
                broadcastLearningCircle(learningCircle);
            }
        });
    }

    private void uploadTew(final LearningCircle learningCircle, final LoginedUser loginedUser, final boolean isYpy,
            final Map<String, String> filePathMap) {
		// Only the cloud route fills filePathMap, so only that route sends the picture size; on
		// the site route picsTip keeps whatever value the circle already had.
		if (filePathMap.size() > 0) {
			String picPath = filePathMap.get("m");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the image header, so outWidth and outHeight are filled
			// without allocating a bitmap; for example, a 640x480 "m" file yields picsTip
			// "640,480".
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			learningCircle.setPicsTip(opts.outWidth + "," + opts.outHeight);
		}
        // requestURLPost returns the reply directly, so the post blocks; it runs on its own thread
        // named "LTService".
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
				params.put("id", learningCircle.getId());
                params.put("userId", loginedUser.getUserId());
                params.put("words", learningCircle.getWords());
                params.put("pics", learningCircle.getPictures());
                params.put("picsTip", learningCircle.getPicsTip());
                params.put("sounds", learningCircle.getSoundVoices());
                params.put("timeLength", learningCircle.getTimeLength() + "");
                params.put("shareType", learningCircle.getShareType() + "");
                // storeType is 1 on the cloud route and 0 on the site route.
                params.put("storeType", isYpy ? "1" : "0");
				// creationTime is the send time in epoch milliseconds.
				params.put("creationTime", new Date().getTime() + "");
                params.put("ticket", loginedUser.getTicket());
                try {
                    String requestRet = HttpUtils.requestURLPost(loginedUser.getWebsiteConfig().getEtohUrl()
                            + "/usershare/share.htm", params, loginedUser.getTicket());
                    if (!StringUtils.isEmpty(requestRet)) {
                        LogUtils.debug("debug.out", requestRet);
                        try {
                            JSONObject jsonObject = new JSONObject(requestRet);
                            String success = jsonObject.getString("success");
                            // Only a "success" value of "1" marks success and saves the circle
                            // through learningUserCenterDao; any other value, an empty reply or a
                            // parse error leaves the failure status.
                            if ("1".equals(success)) {
                                learningCircle.setStatus(ShareStatusEnum.SUCCESS.getValue());
                                learningUserCenterDao.addLearningUserCenter(learningCircle);

                            }
                        } catch (JSONException e) {
                            LogUtils.error("error.out", e);
                            ToastUtils.displayTextShort2Ui(LearningTewService.this, "提交图说数据返回错误");
                        }
                    }

                } catch (Exception e) {
                    ToastUtils.displayTextShort2Ui(LearningTewService.this, "提交图说数据错误");
                    LogUtils.error("error.out", e);
                }
                // Runs after every caught outcome of the post, so listeners get the circle whether
                // the share was accepted or not.
                broadcastLearningCircle(learningCircle);
            }
        };
        thread.setName("LTService");
        thread.start();
    }

    /**
     * Sends the circle in the extra "learningCircle", the same key onHandleIntent reads, with the
     * action Constants.LEARNING_CIRCLE_SHARE_CHANGE.
     */
    private void broadcastLearningCircle(LearningCircle learningCircle) {
        Intent broadCastIntent = new Intent(Constants.LEARNING_CIRCLE_SHARE_CHANGE);
        broadCastIntent.putExtra("learningCircle", learningCircle);
        sendBroadcast(broadCastIntent);
    }

}
