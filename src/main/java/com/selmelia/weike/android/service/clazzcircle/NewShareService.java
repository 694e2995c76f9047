/*
 * Publishes one class-circle share per intent on the IntentService worker thread. It reads the
 * logged-in user and the share from the intent, records the share locally, and checks the network
 * and forbidden words. It then uploads the share's images, voice or video and posts the share's
 * fields to the server. Media go either to the cloud store through
 * FileUploadModel.uploadFileToUpySync or to the site's own upload endpoints, chosen once per run
 * by isYpy. The upload helpers leave their resulting paths in shared fields (the per-share path
 * list, retVoicePath, videoThumbnailPath, videoPath), which uploadNotice reads afterwards, so the
 * deal methods must run first. Every failure exit and the end of uploadNotice call
 * broadcastClassCircle(boolean), which updates the local database and sends the result broadcasts.
 */
package com.selmelia.weike.android.service.clazzcircle;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.GroupShareDaoAdapter;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.GroupShare;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.model.FileUploadModel;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.ForbiddenWordsHttpUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.ImageCuttingUtils;
import com.selmelia.weike.android.util.ImageUtils;
import com.selmelia.weike.android.util.JsonUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Queued intents are handled one at a time by the same instance, so the fields below hold the
 * state of the current share only and are reset or reassigned at the start of onHandleIntent.
 */
public class NewShareService extends IntentService{
    public static final String TAG = "NewShareService";

    /**
     * Intent extra keys; the caller must put a serializable LoginedUser and GroupShare under them,
     * because onHandleIntent casts both and uses them straight away.
     */
    public static final String LOGINED_USER = "loginedUser";
    public static final String SHARE = "share";

    private FileUploadModel fileUploadModel = new FileUploadModel();

    private LoginedUser loginedUser;

    /** 分享 **/
    private GroupShare share;

    /**
     * Uploaded image paths keyed by share id: onHandleIntent puts an empty list for the current
     * share, the image upload helpers append to it, and uploadNotice joins it with commas into the
     * pics parameter.
     */
    private ConcurrentHashMap<String, List<String>> shareId2FilePathListMap = new ConcurrentHashMap<String, List<String>>();
    /**
     * Server path of the video thumbnail, set by uploadImage2Upy or by uploadImage2Wp with
     * addToFilePathList false; sent as pics for video shares.
     */
    private String videoThumbnailPath;
    /**
     * Server path of the uploaded voice, sent as sounds for type 1 shares.
     */
    private String retVoicePath;
    /**
     * Server path of the uploaded video, sent as sounds for type 8 shares.
     */
    private String videoPath;
    private HomePageMsgListDaoAdapter homePageMsgListDaoAdapter;
    private GroupShareDaoAdapter groupShareDao;
    /**
     * Local image paths split from the share's comma-separated pics; StringUtils.split returns
     * null when pics is null.
     */
    private String[] imageUrls;

    private NoticeDB noticeDB;
    /** 是否使用云平台存储 */
    private boolean isYpy;

    /**
     * The DAO adapters are fetched once here and reused for every intent this instance handles.
     */
    public NewShareService() {
        super(TAG);
        homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
        groupShareDao = DBManager.getGroupShareDaoAdapter();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.loginedUser = (LoginedUser) intent.getSerializableExtra(LOGINED_USER);
        this.share = (GroupShare) intent.getSerializableExtra(SHARE);
        // Cleared before any upload so paths from the previous share are not posted with this one.
        retVoicePath = videoPath = videoThumbnailPath = null;
        // Replaces any list left under the same share id, so a resend starts with no uploaded
        // images.
        shareId2FilePathListMap.put(share.getId(), new ArrayList<String>());
        noticeDB = new NoticeDB(NewShareService.this, loginedUser.getUserId());
        // The per-user stored state under key "enable" picks cloud or site uploads for this whole
        // run and is also sent to the server as storeType.
        isYpy = noticeDB.getNoticeState("enable");

        imageUrls = StringUtils.split(share.getPics(), ",");
        // The local save comes before the network check, so a non-SHARE share appears in progress
        // even when sending then fails.
        saveToLocal();

        // Default outcome: only a server reply with success "1" changes it to SUCCESS, and the
        // sensitive-word branch changes it to SENSITIVE; broadcastClassCircle writes whichever
        // value is set.
        share.setStatus(ShareStatusEnum.FAILURE.getValue());

        if (!ContextUtils.hasNetwork(this)) {
            ToastUtils.displayTextShort2Ui(this, "发送失败，请先连接Wifi或蜂窝网络");
            broadcastClassCircle(false);
            return;
        }

        /** 文本敏感词检测 */
        if (!Validators.isEmpty(share.getWords())) {
            Results results = ForbiddenWordsHttpUtils.queryForbiddenWords(this, loginedUser, share.getWords());
            // A non-success result either marks the share SENSITIVE when forbidden words were
            // found, or shows the service's message; both stop before any upload.
            if (!results.isSuccess()) {
                if (results.isForbidden()) {
                    LogUtils.error(TAG, "发现敏感词");
                    share.setStatus(ShareStatusEnum.SENSITIVE.getValue());
                    ToastUtils.displayTextShort2Ui(this, "文字中含有敏感词，禁止发送");
                    broadcastClassCircle(false);
                    return;
                }else {
                    ToastUtils.displayTextShort2Ui(this, results.getMessage());
                    broadcastClassCircle(false);
                    return;
                }
            }
        }

        // Types 1 and 8 upload media first and stop at the first failed step, while 6 and 9 post
        // directly. Any other type falls through with no request and no final broadcast.
        switch (share.getShareType()) {
            case 6: // 文档分享
                uploadNotice();
                break;
            case 1:
                if(!dealImage()) {
                    broadcastClassCircle(false);
                    return;
                }
                if(!dealVoice()) {
                    broadcastClassCircle(false);
                    return;
                }

                uploadNotice();
                break;
            case 9: //投票
                uploadNotice();
                break;
            case 8: //视频
                if(dealVideo()) {
                    uploadNotice();
                }else {
                    broadcastClassCircle(false);
                    return;
                }
                break;
        }


    }

    /**
     * Stores the share with status ING and current creation and send times, then broadcasts it so
     * lists can show it while it is sending. Shares whose type equals ShareTypeEnum.SHARE skip
     * this step, and broadcastClassCircle(true) stores them only after a successful send.
     */
    private void saveToLocal(){
        if(share.getShareType() != ShareTypeEnum.SHARE.getValue()){
            share.setStatus(ShareStatusEnum.ING.getValue());
            share.setCreationTime(new Date().getTime());
            share.setSendTime(new Date().getTime());

            groupShareDao.addShareDataIfNotExists(share, loginedUser.getUserId(), share.getType());
            broadcastClassCircle();
        }
    }

    /**
     * Uploads the share's local images and returns false at the first failure, after a toast. With
     * cloud storage each image is first cut into two sized files under Constants.CLASS_IMAGE_PATH
     * with a new id, keyed s and l for several images, or m and l for one. Both files are
     * uploaded, but only the s or m result is kept in the path list. Example: three images give
     * three ids, six uploads and three list entries.
     */
    private boolean dealImage() {
        if(!Validators.isEmpty(imageUrls)) {
        	/** 云平台 **/
			if(isYpy){
				// At most nine images are processed: i counts from 1 and the loop breaks when it
				// reaches 10, so the tenth and later images are dropped.
				if(imageUrls.length > 1) {
					int i = 0;
					for(String imageUrl : imageUrls) {
						i++;
						if(i > 9) {
							break;
						}
						// 上传图片 s l
						String id = UUIDUtils.createId();
						Map<String, String> ids = new HashMap<String, String>();
						ids.put("s", Constants.CLASS_IMAGE_PATH + id + "/s");
						ids.put("l", Constants.CLASS_IMAGE_PATH + id + "/l");
						try {
							// Catching Throwable covers errors as well as exceptions, so any
							// cutting failure aborts the share with a toast.
							ImageCuttingUtils.cutSmallImage(NewShareService.this, Uri.parse("file://"+imageUrl), ids);
						} catch (Throwable e) {
                            LogUtils.error("error.out", e.getMessage(), e);
							ToastUtils.displayTextShort2Ui(NewShareService.this, "图片处理出错啦，请重试");
							return false;
						}
						// HashMap order is unspecified, so s and l may upload in either order.
						// picsTip is overwritten by each recorded s upload, so it ends up taken
						// from the last image.
						for (String key : ids.keySet()) {
							if (!uploadImageOrVoice2Upy(ids.get(key), id, key, "image")) {
								return false;
							}

						}
					}
				}else {
					// 上传图片 m l
					String id = UUIDUtils.createId();
					Map<String, String> ids = new HashMap<String, String>();
					ids.put("m", Constants.CLASS_IMAGE_PATH + id + "/m");
					ids.put("l", Constants.CLASS_IMAGE_PATH + id + "/l");
					try {
						// A single image is cut into a middle size instead of a small one, and its
						// m result is the path that gets recorded.
						ImageCuttingUtils.cutingMiddleImage(NewShareService.this, Uri.parse("file://"+imageUrls[0]), ids);
					} catch (Throwable e) {
                        LogUtils.error("error.out", e.getMessage(), e);
						ToastUtils.displayTextShort2Ui(NewShareService.this, "图片处理出错啦，请重试");
						return false;
					}
					for (String key : ids.keySet()) {
						if (!uploadImageOrVoice2Upy(ids.get(key), id, key, "image")) {
							return false;
						}
					}
				}
				/** 微平台 **/
			}else {
				// Site uploads send the original files without cutting; uploadImage2Wp also keeps
				// only the first nine.
				if(!uploadImage2Wp(imageUrls)) {
					return false;
				}
			}
        }
        return true;
    }

    /**
     * Uploads the share's local voice file, if there is one, which sets retVoicePath; it returns
     * false only when a started upload fails. Cloud uploads get a new random id and an .amr path,
     * and the empty size flag matters only for image names.
     */
    private boolean dealVoice() {
        if(!Validators.isEmpty(share.getSounds())) {
			if(isYpy) {
				String id = UUIDUtils.createId();
				if(!uploadImageOrVoice2Upy(share.getSounds(), id, "", "voice")) {
					return false;
				}
			}else if(!uploadVoice2Wp()) {
				return false;
			}
        }
        return true;
    }

    /**
     * For video shares, pics holds one local thumbnail path and sounds holds the local video path.
     * Each is uploaded if present, setting videoThumbnailPath and videoPath, and the first failure
     * returns false. Cloud uploads reuse the file's base name as the id.
     */
    private boolean dealVideo() {

        if(!Validators.isEmpty(share.getPics())) {
        	if(isYpy) {
				String filePath = share.getPics();
				// Example: "/x/y/clip7.jpg" gives fileName "clip7.jpg" and fileId "clip7". A path
				// with no slash, a name with no dot, or a name such as ".jpg" leaves fileId empty,
				// so a new id is made.
				int index = filePath.lastIndexOf("/");
				String fileName = "";
				if(index != -1) {
					fileName = filePath.substring(index + 1);
				}
				
				int dotIndex = fileName.lastIndexOf(".");
				String fileId = "";
				if(dotIndex != -1){
					fileId = fileName.substring(0, dotIndex);
				}
				
				if(fileId.equals("")) {
					fileId = UUIDUtils.createId();
				}
                if(!uploadImage2Upy(share.getPics(), fileId)) {
                    return false;
                }
            }else if(!uploadImage2Wp(share.getPics(), false)) {
                return false;
            }
        	
        }

        if(!Validators.isEmpty(share.getSounds())) {
            if(isYpy) {
				// Same base-name rule as the thumbnail; the video goes to a .mp4 path.
				String filePath = share.getSounds();
				int index = filePath.lastIndexOf("/");
				String fileName = "";
				if(index != -1) {
					fileName = filePath.substring(index + 1);
				}
				
				int dotIndex = fileName.lastIndexOf(".");
				String fileId = "";
				if(dotIndex != -1){
					fileId = fileName.substring(0, dotIndex);
				}
				
				if(fileId.equals("")) {
					fileId = UUIDUtils.createId();
				}
                if(!uploadVideo2Upy(share.getSounds(), fileId)) {
                    return false;
                }
			} else if(!uploadVideo2Wp()) {
				return false;
			}
        }

        return true;
    }

    /**
     * Posts the share's fields, plus the paths the upload steps left in fields, with the user's
     * ticket. The target is the group notice endpoint, or the share endpoint for type 6. Only a
     * JSON reply whose success is "1" sets SUCCESS. An empty reply, any other value, or a thrown
     * error such as bad JSON leaves FAILURE, and the method always ends by broadcasting the
     * outcome.
     */
    private void uploadNotice() {
        String url = loginedUser.getWebsiteConfig().getEtohUrl()+"/group/sendGroupNotice.htm"; //班级圈模块
        // 班级通知参数
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", share.getId());
        map.put("groupId", share.getGroupId());
        map.put("userId", loginedUser.getUserId());
        map.put("senderName", loginedUser.getNickName());
        if(!Validators.isEmpty(share.getWords())) {
            map.put("words", share.getWords());
        }
        map.put("shareType", String.valueOf(share.getShareType()));

        /**语音视频时长*/
        map.put("timeLength", String.valueOf(share.getTimeLength()));

        // Tells the server which storage the media paths refer to: 1 for cloud, 0 for site
        // uploads.
        map.put("storeType", isYpy ? "1" : "0");

        /** 签章开关 */
        map.put("signSwitch", String.valueOf(share.getSignSwitch()));


        // 授权票据
        map.put("ticket", loginedUser.getTicket());

        switch (share.getShareType()) {
            case 6: //文档分享
                url = loginedUser.getWebsiteConfig().getEtohUrl()+"/usershare/share.htm";//分享模块
                if(!Validators.isEmpty(share.getDocId())) {
                    map.put("docs", share.getDocId());
                    map.put("title", share.getDocName());
                }
                map.put("salt", String.valueOf(new Date().getTime()));
                break;
            case 1:
                map.put("isUrgentMsg", share.getUrgent());
                // The joined list is sent only when it is non-empty; for example, two uploaded
                // images with paths p1 and p2 send pics=p1,p2.
                if(shareId2FilePathListMap.get(share.getId()) != null && !Validators.isEmpty(StringUtils.join(shareId2FilePathListMap.get(share.getId()).iterator(), ","))) {
                    map.put("pics", StringUtils.join(shareId2FilePathListMap.get(share.getId()).iterator(), ","));
                }

                if(!Validators.isEmpty(share.getPicsTip())) {
                    map.put("picsTip", share.getPicsTip());
                }

                if(!Validators.isEmpty(retVoicePath)) {
                    map.put("sounds", retVoicePath);
                }

                //定时发送处理
                map.put("sendType", String.valueOf(share.getSendType()));
                // The chosen send time reaches the server only for sendType 1.
                if(share.getSendType() == 1) {
                    map.put("sendTime", String.valueOf(share.getSendTime()));
                }
                break;
            case 9: //投票
                map.put("optionContent", share.getVoteText());
                break;
            case 8: //视频
                if(!Validators.isEmpty(videoThumbnailPath)) {
                    map.put("pics", videoThumbnailPath);
                }

                if(!Validators.isEmpty(share.getPicsTip())) {
                    map.put("picsTip", share.getPicsTip());
                }

                if(!Validators.isEmpty(videoPath)) {
                    map.put("sounds", videoPath);
                }
                break;
        }

        try {
            // 请求后台
            String result = HttpUtils.requestURLPost(url, map, loginedUser.getTicket());
            LogUtils.debug("debug.out", result);

            if (StringUtils.isEmpty(result)) {
                LogUtils.error("error.out", "分享数据上传失败，原因：服务器返回数据空");
                ToastUtils.displayTextShort2Ui(this, "服务器返回错误");
            } else {
                JSONObject jsonRs = new JSONObject(result);
                // getString throws when the success key is missing, and the catch below turns that
                // into a logged failure.
                if ("1".equals(jsonRs.getString("success"))) {
                    share.setStatus(ShareStatusEnum.SUCCESS.getValue());
                    // Only document shares show a toast on success; other types rely on the
                    // broadcasts.
                    if(share.getShareType() == ShareTypeEnum.DOC.getValue()) {
                        ToastUtils.displayTextShort2Ui(this, "分享成功");
                    }
                } else {
                    LogUtils.error("error.out", "服务返回失败");
                    if(share.getShareType() == ShareTypeEnum.DOC.getValue()) {
                        ToastUtils.displayTextShort2Ui(this, "分享失败");
                    } else {
                        if(!Validators.isEmpty(JsonUtils.getString(jsonRs, "message"))) {
                            ToastUtils.displayTextShort2Ui(this, JsonUtils.getString(jsonRs, "message"));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.error("error.out", e.getMessage(), e);
        }

        // Reached after every branch above, including a caught error, so listeners always learn
        // the result.
        broadcastClassCircle(share.getStatus() == ShareStatusEnum.SUCCESS.getValue());

    }

    /**
     * 广播分享数据变化
     */
    private void broadcastClassCircle() {
        // The payload under groupShare is the share object itself, carrying its current status.
        Intent intent = new Intent(Constants.CLASS_CIRCLE_SHARE_CHANGE);
        intent.putExtra("groupShare", share);
        sendBroadcast(intent);
    }

    /**
     * 广播分享数据变化，成功和失败都要广播
     * @param flag 是否发送成功
     */
    private void broadcastClassCircle(boolean flag) {
        // The failure broadcast goes out before any local update.
        if(!flag) {
            Intent failedIntent = new Intent(Constants.CLAZZ_WRITE_NOTICE_FAILED);
            sendBroadcast(failedIntent);
        }


        // SHARE-type shares are handled only on success, because saveToLocal skipped them; on
        // failure they get just the failed broadcast. Other types were saved as in progress and
        // are updated here either way.
        if(flag || share.getShareType() != ShareTypeEnum.SHARE.getValue()) {
            if(share.getShareType() == ShareTypeEnum.SHARE.getValue()) {
                // Creation time is stamped now. Send time is also stamped only for sendType 0,
                // which keeps the chosen time of a timed send, and the home-page message is
                // updated only in that case too.
                share.setCreationTime(new Date().getTime());
                if(share.getSendType() == 0) {
                    share.setSendTime(new Date().getTime());
                }

                groupShareDao.addShareDataIfNotExists(share, loginedUser.getUserId(), share.getType());

                if(share.getSendType() == 0) {
                    updateLatestMsg();
                }

                broadcastClassCircle();

                // Only this branch sends CLAZZ_WRITE_NOTICE_SUCCESS; a successful non-SHARE share
                // gets the change broadcast alone.
                Intent successIntent = new Intent(Constants.CLAZZ_WRITE_NOTICE_SUCCESS);
                sendBroadcast(successIntent);
            } else {
                // Writes the final status (SUCCESS, FAILURE or SENSITIVE), the times and the
                // share's data over the row stored by saveToLocal.
                groupShareDao.modifyShareStatusMayBatch(share.getStatus(), share.getId(), loginedUser.getUserId(), share.getType());
                groupShareDao.modifyCreationTimeBatch(share.getId(), loginedUser.getUserId(), share.getType());
                groupShareDao.modifySendTimeBatch(share.getId(), loginedUser.getUserId(), share.getType());
                groupShareDao.modifyShareDataBatch(share, loginedUser.getUserId(), share.getType());

                if(flag) {
                    updateLatestMsg();
                }

                broadcastClassCircle();
            }
        }
    }

    /**
     * Builds a one-line summary: the nickname, a colon, then a tag or the share's words. It writes
     * the summary with the current time to the class-circle entry of the home-page message list
     * for each group, then asks listeners to refresh. Example: nickname N, a type 1 share with
     * pics and groupId "g1,g2" give "N:[图片]", written to two entries.
     */
    private void updateLatestMsg() {
        String newMsgContent = loginedUser.getNickName()+":";
        switch (share.getShareType()) {
            case 6:
                if(!Validators.isEmpty(share.getDocId())) {
                    newMsgContent += "[文档]"+share.getDocName();
                } else {
                    newMsgContent += share.getWords();
                }
                break;
            case 1:

                // Pictures take priority over voice, so a share with both is summarised as [图片].
                if(!Validators.isEmpty(share.getPics())) {
                    newMsgContent += "[图片]";
                } else if(!Validators.isEmpty(share.getSounds())) {
                    newMsgContent += "[语音]";
                } else {
                    newMsgContent += share.getWords();
                }
                break;
            case 9:
                // A vote with no options is summarised by its words alone.
                if(share.getVote() == null || share.getVote().getOptionList() == null || Validators.isEmpty(share.getVote().getOptionList())) {
                    newMsgContent += share.getWords();
                } else {
                    newMsgContent += "[投票]"+share.getWords();
                }
                break;
            case 8: //视频
                if(!Validators.isEmpty(share.getSounds())) {
                    newMsgContent += "[视频]";
                } else {
                    newMsgContent += share.getWords();
                }
                break;
        }

        // groupId may list several groups separated by commas, and each one gets its own entry
        // update.
        for(String singleGroupId : StringUtils.split(share.getGroupId(), ",")) {
            homePageMsgListDaoAdapter.modifyModifyTime(singleGroupId, NewMsgTypeEnum.BANJIQUAN.getValue(), loginedUser.getUserId(), new Date(), newMsgContent);
        }
        Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
        intent.putExtra("new_msg",NewMsgTypeEnum.LOCAL_REFRESH.getValue());
        sendBroadcast(intent);
    }

    /**
     * Uploads the voice file to the site's uploadSound endpoint and takes the message field of the
     * JSON reply as retVoicePath. An empty reply or unreadable JSON returns false with a toast.
     */
    private boolean uploadVoice2Wp(){
        String url = loginedUser.getWebsiteConfig().getEtohUrl()+"/uploadSound.htm?ticket="+loginedUser.getTicket();//通知模块
        File file = new File(share.getSounds());
        String result = fileUploadModel.uploadFileToWpSync(url, file);

        if(Validators.isEmpty(result)) {
            ToastUtils.displayTextShort(this, "音频上传失败");
            return false;
        } else {
            LogUtils.debug("debug.out", result);
            try {
                JSONObject json = new JSONObject(result);
                retVoicePath = json.getString("message");
            } catch (Throwable e) {
                LogUtils.error("error.out", e.getMessage(), e);
                ToastUtils.displayTextShort2Ui(this, "音频上传失败");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Uploads one local file to the cloud store under a path built from the date index name and
     * the id. Example: id abc with flag s gives "/upload/class/" + index name + "abc/s.jpg", and a
     * voice gives "/upload/class/" + index name + "abc.amr". Only s and m image results join the
     * path list and set picsTip from the local file. l results are uploaded but not recorded, and
     * a voice result becomes retVoicePath.
     */
    private boolean uploadImageOrVoice2Upy(String url,String id,String fileSizeFlag,String type) {
        String upyPath = "";
    	if(type.equals("image")) {
    		upyPath = "/upload/class/"+DateUtils.getIndexName()+id+"/"+fileSizeFlag+".jpg";
    	}else{
    		upyPath = "/upload/class/"+DateUtils.getIndexName()+id+".amr";
    	}
    	 
        Result<String> upResult = fileUploadModel.uploadFileToUpySync(this, url, upyPath);
        if (upResult.isSuccess()){
        	if(fileSizeFlag.equals("m") && type.equals("image")) {
    			shareId2FilePathListMap.get(share.getId()).add(upResult.getValue());
    			share.setPicsTip(ImageUtils.getImageTips(url));
    		} else if(fileSizeFlag.equals("s") && type.equals("image")) {
    			shareId2FilePathListMap.get(share.getId()).add(upResult.getValue());
    			share.setPicsTip(ImageUtils.getImageTips(url));
    		} else if(type.equals("voice")) {
    			retVoicePath = upResult.getValue();
    		}
        	return true;
        }else{
            ToastUtils.displayTextShort2Ui(NewShareService.this, "云上传失败");
            return false;
        }
    }
    
    /**
     * Cloud upload of a video thumbnail as m.jpg inside the id folder; the returned path becomes
     * videoThumbnailPath.
     */
    private boolean uploadImage2Upy(String url,String id) {
    	String upyPath = "/upload/class/"+DateUtils.getIndexName()+id+"/m.jpg";
        Result<String> rs = fileUploadModel.uploadFileToUpySync(this, url, upyPath);
        if(rs.isSuccess()) {
        	videoThumbnailPath =rs.getValue();
            return true;
        }else {
            ToastUtils.displayTextShort2Ui(NewShareService.this, "云上传视频缩略图失败");
            return false;
        }
    }
    
    /**
     * The video is stored as a .mp4 named after the id, and the returned path becomes videoPath.
     */
    private boolean uploadVideo2Upy(String url,String id) {
    	String upyPath = "/upload/class/"+DateUtils.getIndexName()+id+".mp4";
        Result<String> rs = fileUploadModel.uploadFileToUpySync(this, url, upyPath);
        
        if(rs.isSuccess()) {
        	videoPath = rs.getValue();
            return true;
        }else{
            ToastUtils.displayTextShort2Ui(NewShareService.this, "云上传视频失败");
            return false;
        }
    }
    
    /**
     * Uses the same uploadSound endpoint as voice and returns true only when the reply's message
     * is non-empty. An empty message returns false with no toast.
     */
    private boolean uploadVideo2Wp() {
        String url = loginedUser.getWebsiteConfig().getEtohUrl()+"/uploadSound.htm?ticket="+loginedUser.getTicket();//通知模块
        File file = new File(share.getSounds());
        String result = fileUploadModel.uploadFileToWpSync(url, file);
        if(Validators.isEmpty(result)) {
            ToastUtils.displayTextShort(this, "视频上传服务器失败");
            return false;
        } else {
            LogUtils.debug("debug.out", result);
            try {
                JSONObject json = new JSONObject(result);
                String path = json.getString("message");
                if(!Validators.isEmpty(path) ) {
                    videoPath = path;
                    return true;
                }
            } catch (Throwable e) {
                LogUtils.error("error.out", e.getMessage(), e);
                ToastUtils.displayTextShort2Ui(this, "视频上传服务器失败");
                return false;
            }
        }
        return false;
    }

    /**
     * Uploads at most the first nine paths (indices 0 to 8) and stops at the first failure; paths
     * already added stay in the list.
     */
    private boolean uploadImage2Wp(String[] pics) {
        for(int i=0,len=pics.length;i<len;i++) {
            if(i > 8) {
                break;
            }
            if(!uploadImage2Wp(pics[i], true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads one file to the site's uploadImage endpoint. A non-empty message in the JSON reply
     * is appended to the share's path list when addToFilePathList is true, and otherwise stored as
     * videoThumbnailPath. An empty reply or bad JSON returns false with a toast, while an empty
     * message returns false silently.
     */
    private boolean uploadImage2Wp(String pics, boolean addToFilePathList) {
        String url = loginedUser.getWebsiteConfig().getEtohUrl()+"/uploadImage.htm?ticket="+loginedUser.getTicket();//通知模块
        File file = new File(pics);
        String result = fileUploadModel.uploadFileToWpSync(url, file);
        LogUtils.debug("debug.out", result);
        
        if(Validators.isEmpty(result)) {
            ToastUtils.displayTextShort2Ui(this, "图片上传失败");
            return false;
        } else {
            try {
                JSONObject json = new JSONObject(result);
                String path = json.getString("message");
                if(!Validators.isEmpty(path)) {
                    if(addToFilePathList) {
                        shareId2FilePathListMap.get(share.getId()).add(path);
                    } else {
                        videoThumbnailPath = path;
                    }
                    return true;
                }
            } catch (Throwable e) {
                LogUtils.error("error.out", e.getMessage(), e);
                ToastUtils.displayTextShort2Ui(this, "图片上传服务返回错误");
                return false;
            }
        }
        return false;
    }
}
