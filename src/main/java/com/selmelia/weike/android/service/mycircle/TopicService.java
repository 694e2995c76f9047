/*
 * Takes a circle share from an Intent, compresses and saves its images locally, and stores the
 * share record. It then uploads the images and posts the share to the server, writing the status
 * to the database and broadcasting the share after each state change. onHandleIntent drives the
 * flow: local save, network check, forbidden-words check, image upload by one of two paths chosen
 * by the isYpy notice flag, and finally uploadNotice. The upload helpers collect the remote image
 * paths in shareId2FilePathListMap under the share id, and uploadNotice reads them to build the
 * pics parameter. IntentService handles one intent at a time on its worker thread, and every
 * per-share field is overwritten at the start of each onHandleIntent call.
 */
package com.selmelia.weike.android.service.mycircle;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.CircleShareDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.CircleShare;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TopicService extends IntentService {

	/**
	 * Intent extra keys callers must supply; SHARE and LOGINEDUSER are dereferenced in
	 * onHandleIntent without a null check.
	 */
	public static final String SHARE_IMAGE_URLS = "image_urls";
	public static final String LOGINEDUSER = "loginedUser";
	public static final String SHARE = "share";
	public static final String IS_SHARE = "is.share";
	private String[] imageUrls;
	private boolean isShare = false;
	private LoginedUser loginedUser;
	private CircleShare share;
	private final CircleShareDao circleShareDao = DBManager.getCircleShareDao();
	private final FileUploadModel fileUploadModel = new FileUploadModel();
	/**
	 * Maps a share id to the remote paths of its uploaded images, in upload order; it is filled by
	 * uploadImageOrVoice2Upy or uploadImage2Wp and read by uploadNotice.
	 */
	private final ConcurrentHashMap<String, List<String>> shareId2FilePathListMap = new ConcurrentHashMap<String, List<String>>();
	private NoticeDB noticeDB;
	private boolean isYpy;

	public TopicService() {
		super("TopicService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		imageUrls = intent.getStringArrayExtra(SHARE_IMAGE_URLS);
		loginedUser = (LoginedUser) intent.getSerializableExtra(LOGINEDUSER);
		share = (CircleShare) intent.getSerializableExtra(SHARE);
		isShare = intent.getBooleanExtra(IS_SHARE, false);
		// Replaces any earlier list for this id, so a share re-sent with the same id starts with
		// no uploaded paths.
		this.shareId2FilePathListMap.put(share.getId(), new ArrayList<String>());

		noticeDB = new NoticeDB(TopicService.this, loginedUser.getUserId());
		// Picks the upload path: true cuts each image into variants and uploads them through
		// uploadImageOrVoice2Upy, false posts the original files through uploadImage2Wp.
		isYpy = noticeDB.getNoticeState("enable");

		if (saveToLocalAndCompressImageIfExist()) {
			// Broadcasts the locally stored share first. The status is then set to FAILURE in
			// memory, so every early exit below that persists the status records a failure; only
			// uploadNotice sets SUCCESS.
			sendCircleBroadcast();
			share.setStatus(ShareStatusEnum.FAILURE.getValue());

			// 判断有无网络(如果在发送中失败，如果无网络，直接显示失败)
			if (!ContextUtils.hasNetwork(TopicService.this)) {
				ToastUtils.displayTextShort2Ui(TopicService.this, "发送失败，请先连接Wifi或蜂窝网络");

				// 设置状态为发送失败
				circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());

				sendCircleBroadcast();
				return;
			}

			// 检查内容中是否包含敏感词
			if (!Validators.isEmpty(share.getWords())) {
				Results results = ForbiddenWordsHttpUtils.queryForbiddenWords(TopicService.this, loginedUser, share.getWords());

				// 检查未通过
				if (!results.isSuccess()) {
					// 是敏感词
					if (results.isForbidden()) {
						share.setStatus(ShareStatusEnum.SENSITIVE.getValue());
						circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
						ToastUtils.displayTextShort2Ui(TopicService.this, "文字中含有敏感词，不能发送");
						sendCircleBroadcast();
					} else {
						// 其他失败
						share.setStatus(ShareStatusEnum.FAILURE.getValue());

						// 设置状态为发送失败
						circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());

						ToastUtils.displayTextShort2Ui(TopicService.this, results.getMessage());
						sendCircleBroadcast();
					}
					return;
				}
			}

			try {
				if (!Validators.isEmpty(imageUrls)) {
					if (isYpy) {
						// With several images, each of the first nine is cut into "s" and "l"
						// variants; with exactly one, it is cut into "m" and "l". The counter is
						// incremented before the compare, so the tenth image gives 10 > 9 and the
						// loop breaks.
						if (imageUrls.length > 1) {
							int i = 0;
							for (String imageUrl : imageUrls) {
								if (++i <= 9) {
									// Each image gets its own folder id, so its variant files
									// don't collide locally, and the same id becomes part of the
									// remote file name.
									String toFolderName = UUIDUtils.createId();
									Map<String, String> outputUri = new HashMap<String, String>();
									outputUri.put("s", Constants.CLASS_IMAGE_PATH + toFolderName + "/" + "s");
									outputUri.put("l", Constants.CLASS_IMAGE_PATH + toFolderName + "/" + "l");
									try {
										// Cutting reads the original imageUrls entries, not the
										// compressed .tmp copies made by
										// saveToLocalAndCompressImageIfExist.
										ImageCuttingUtils.cutSmallImage(TopicService.this, Uri.parse("file://" + imageUrl), outputUri);
									} catch (Throwable e) {
										LogUtils.error("error.out", e.getMessage(), e);
										share.setStatus(ShareStatusEnum.FAILURE.getValue());
										circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
										sendCircleBroadcast();
										ToastUtils.displayTextShort2Ui(TopicService.this, "图片处理出错啦，请重试");
										return;
									}
									// Every variant is uploaded, but only the "s" or "m" result is
									// recorded, so the list gains one path per image whatever the
									// key order.
									for (String key : outputUri.keySet()) {
										if (!uploadImageOrVoice2Upy(outputUri.get(key), toFolderName, key, "image")) {
											share.setStatus(ShareStatusEnum.FAILURE.getValue());
											circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
											sendCircleBroadcast();
											return;
										}
									}
								} else {
									break;
								}
							}
						} else {
							String toFolderName = UUIDUtils.createId();
							Map<String, String> outputUri = new HashMap<String, String>();
							outputUri.put("m", Constants.CLASS_IMAGE_PATH + toFolderName + "/" + "m");
							outputUri.put("l", Constants.CLASS_IMAGE_PATH + toFolderName + "/" + "l");
							try {
								ImageCuttingUtils.cutingMiddleImage(TopicService.this, Uri.parse("file://" + imageUrls[0]), outputUri);
							} catch (Throwable e) {
								LogUtils.error("error.out", e.getMessage(), e);
								ToastUtils.displayTextShort2Ui(TopicService.this, "图片处理出错啦，请重试");
								share.setStatus(ShareStatusEnum.FAILURE.getValue());
								circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
								sendCircleBroadcast();
								return;
							}
							for (String key : outputUri.keySet()) {
								if (!uploadImageOrVoice2Upy(outputUri.get(key), toFolderName, key, "image")) {
									share.setStatus(ShareStatusEnum.FAILURE.getValue());
									circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
									sendCircleBroadcast();
									return;
								}
							}
						}

					} else {
						// 上传附件
						if (!uploadImage2Wp()) {
							share.setStatus(ShareStatusEnum.FAILURE.getValue());
							circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
							sendCircleBroadcast();
							return;
						}
					}
				}

				// On success uploadNotice has already set SUCCESS and the server's creation time
				// on share, and the next lines persist and broadcast them.
				if (uploadNotice()) {
					if (isShare) {
						ToastUtils.displayTextShort2Ui(TopicService.this, "分享成功");
						isShare = false;
					}

					circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
					sendCircleBroadcast();

					String replyName = loginedUser.getNickName() + ":";

					// 圈子列表中显示的最新消息摘要
					String lastMsgTitle = null;
					if (!Validators.isEmpty(share.getPics())) {
						lastMsgTitle = replyName + "[图片]";
					} else if (!Validators.isEmpty(share.getSounds())) {
						lastMsgTitle = replyName + "[语音]";
					} else if (!StringUtils.isEmpty(share.getLinkUrl())) {
						lastMsgTitle = replyName + "[链接]" + share.getTitle();
					} else {
						lastMsgTitle = replyName + share.getWords();
					}
					DBManager.getCircleListDao().updateCircle(share.getCircleId(), share.getOwnerUserId(), share.getCreationTime(), lastMsgTitle);

					// A second broadcast, separate from sendCircleBroadcast, tells the circle list
					// to refresh locally.
					Intent refreshIntent = new Intent(Constants.NOTIFICATION_BROADCAST);
					refreshIntent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
					sendBroadcast(refreshIntent);
				} else {
					share.setStatus(ShareStatusEnum.FAILURE.getValue());
					circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
					sendCircleBroadcast();
				}
			} catch (Throwable e) {
				LogUtils.error("error.out", e.getMessage(), e);
				share.setStatus(ShareStatusEnum.FAILURE.getValue());
				circleShareDao.modifyCircleStatus(share.getStatus(), share.getCreationTime(), share.getId());
				sendCircleBroadcast();
			}
		} else {
			// If the local save fails, the share is neither broadcast nor given a stored status.
			ToastUtils.displayTextShort2Ui(TopicService.this, "发送失败，请重试");
			return;
		}

	}

	/**
	 * Compresses each image into a new .tmp file under IMAGE_PATH and stores the comma-joined
	 * local paths as pics, for example "x.tmp,y.tmp". picsTip is taken from the first image. The
	 * share is then inserted unless it already exists. Any throwable is logged and yields false,
	 * and onHandleIntent then stops.
	 */
	private boolean saveToLocalAndCompressImageIfExist() {

		try {
			// 图片保存
			if (!Validators.isEmpty(imageUrls)) {
				List<String> imagePathList = new ArrayList<String>();
				for (String imageUrl : imageUrls) {
					String newFilePath = Constants.IMAGE_PATH + UUIDUtils.createId() + ".tmp";
					ImageUtils.compressImage(TopicService.this, imageUrl, newFilePath);
					imagePathList.add(newFilePath);
				}
				share.setPics(StringUtils.join(imagePathList.iterator(), ","));
				share.setPicsTip(ImageUtils.getImageTips(imagePathList.get(0)));
			}

			circleShareDao.addShareIfNotExists(share);

		} catch (Throwable e) {
			LogUtils.error("error.out", e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Builds the remote name "/upload/circle/" + index name + folder + "/" + key + ".jpg" and
	 * uploads synchronously. For a type other than "image", fileName stays null. On success, only
	 * the "m" or "s" result is added to the share's list, and picsTip is taken from that local
	 * file. The "l" upload counts toward success but is not recorded.
	 */
	private boolean uploadImageOrVoice2Upy(String filePath, String toFolderName, String key,  String type) {
			 
			 String fileName = null;
			 if(type.equals("image")){
				 fileName = "/upload/circle/" + DateUtils.getIndexName() + toFolderName + "/" + key + ".jpg";
			 }

				 Result<String> result = fileUploadModel.uploadFileToUpySync(TopicService.this, filePath, fileName);
					 if (result.isSuccess()) {
						 if(key.equals("m") && type.equals("image")){
							 shareId2FilePathListMap.get(share.getId()).add(result.getValue());
							 share.setPicsTip(ImageUtils.getImageTips(filePath));
						 }else if(key.equals("s") && type.equals("image")){
							 shareId2FilePathListMap.get(share.getId()).add(result.getValue());
							 share.setPicsTip(ImageUtils.getImageTips(filePath));
						 }
						
						 return true;
					 } else {
						 // Shows a toast on failure, so the caller only needs to store and
						 // broadcast the FAILURE status.
						 ToastUtils.displayTextShort2Ui(TopicService.this, "云上传失败");
						 return false;
					 }
				 
	 }

	/**
	 * 批量上传
	 */
	private boolean uploadImage2Wp() {
		// Uploads at most the first nine images (indices 0 to 8) and stops at the first failure.
		// Later indices pass through the loop without any upload.
		for (int i = 0, len = imageUrls.length; i < len; i++) {
			if (i <= 8) {
				if (!uploadImage2Wp(i)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean uploadImage2Wp(int i) {
		// Posts the original file, not the compressed copy, to the uploadImage.htm endpoint with
		// the user's ticket.
		final String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/uploadImage.htm?ticket=" + loginedUser.getTicket();
		String response = fileUploadModel.uploadFileToWpSync(url, new File(imageUrls[i]));
		

		LogUtils.debug("debug.out", response);
		if (!Validators.isEmpty(response)) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// The response must be JSON whose "message" field holds the stored path. A missing
				// field makes getString throw, and the catch below reports it as a service error.
				String message = jsonObject.getString("message");
				if (!Validators.isEmpty(message)) {
					shareId2FilePathListMap.get(share.getId()).add(message);
					return true;
				} else {
					// An empty message returns false after broadcasting the share, whose in-memory
					// status is already FAILURE.
					sendCircleBroadcast();
					return false;
				}
			} catch (Throwable e) {
				LogUtils.error("error.out", e.getMessage(), e);
				ToastUtils.displayTextShort2Ui(TopicService.this, "图片上传服务返回错误");
				return false;
			}
		} else {
			ToastUtils.displayTextShort2Ui(TopicService.this, "图片上传失败");
			return false;
		}

	}

	// 通知UI刷新
	private void sendCircleBroadcast() {
		Intent refreshCircleIntent = new Intent(Constants.CIRCLE_NOTICE_UPDATE);
		// Carries the current share object, so receivers see the status set just before each call;
		// the callers set the status first for this reason.
		refreshCircleIntent.putExtra(SHARE, share);
		sendBroadcast(refreshCircleIntent);
	}

	private boolean uploadNotice() {
		boolean successFlag = false;
		// If images were uploaded, joins them into share.pics, each prefixed with a fixed server
		// URL when isYpy is set. The substring drops the trailing comma; for example, ["a","b"]
		// without isYpy builds "a,b," and gives "a,b".
		List<String> shareId2FilePathList = shareId2FilePathListMap.get(share.getId());
		if (shareId2FilePathList != null && shareId2FilePathListMap.get(share.getId()).size() > 0) {
			StringBuffer sb = new StringBuffer();
			StringBuffer localSb = new StringBuffer();
			for (String pic : shareId2FilePathListMap.get(share.getId())) {
				
				if(isYpy){
					sb.append("http://fileserver.example/" + pic + ",");
					localSb.append(pic + ",");
				}else{
					   sb.append(pic + ",");
					   localSb.append(pic + ",");
				}
			}
			String pics = sb.substring(0, sb.length() - 1);
			
			share.setPics(pics);
			
		}
		
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("ticket", loginedUser.getTicket());
		parameterMap.put("realName", share.getRealName());
		parameterMap.put("publicId", share.getPublicId());
		parameterMap.put("remark", share.getRemark());
		parameterMap.put("title", share.getTitle());
		parameterMap.put("linkUrl", share.getLinkUrl());
		// Tells the server which upload path produced the pics: "1" for the isYpy path, "0"
		// otherwise.
		parameterMap.put("storeType", isYpy ? "1" : "0");
		parameterMap.put("timeLength", String.valueOf(share.getTimeLength()));
		parameterMap.put("docs", share.getDocId());
		parameterMap.put("sounds", share.getSounds());
		parameterMap.put("picsTip", share.getPicsTip());
		
		// WEB shares send their square picture. Other shares send the joined uploaded paths
		// without the URL prefix, and send no pics key at all when none were uploaded.
		if (share.getShareType() == ShareTypeEnum.WEB.getValue()) {
			parameterMap.put("pics", share.getSquarePic());
		} else if (((shareId2FilePathListMap.get(share.getId()) != null)) && (!Validators.isEmpty(StringUtils.join(shareId2FilePathListMap.get(share.getId()).iterator(), ",")))) {
			parameterMap.put("pics", StringUtils.join(shareId2FilePathListMap.get(share.getId()).iterator(), ","));
		}

		parameterMap.put("words", share.getWords());
		parameterMap.put("userId", loginedUser.getUserId());
		parameterMap.put("circleId", share.getCircleId());
		parameterMap.put("shareType", String.valueOf(share.getShareType()));
		parameterMap.put("shareId", share.getId());
		parameterMap.put("signSwitch", String.valueOf(share.getSignSwitch()));

		try {
			// Success requires a non-empty response whose "success" field equals "1". Only then
			// are the server's shareTime and the SUCCESS status written to share. An empty
			// response, a failure reply or any exception leaves successFlag false.
			final String response = HttpUtils.requestURLPost(loginedUser.getWebsiteConfig().getEtohUrl() + "/circle/share.json", parameterMap, loginedUser.getTicket());
			LogUtils.debug("debug.out", response);
			if (StringUtils.isEmpty(response)) {
				LogUtils.error("error.out", "分享数据上传失败，原因：服务器返回数据空");
			} else {
				JSONObject root = new JSONObject(response);
				if ("1".equals(root.getString("success"))) {
					long shareTime = JsonUtils.getLong(root, "shareTime");
					share.setCreationTime(shareTime);
					successFlag = true;
					share.setStatus(ShareStatusEnum.SUCCESS.getValue());
				} else {
					LogUtils.error("error.out", "服务返回失败");
					ToastUtils.displayTextShort2Ui(TopicService.this, JsonUtils.getString(root, "message"));
				}
			}
		} catch (Throwable e) {
			LogUtils.error("error.out", e.getMessage(), e);
		}

		return successFlag;
	}

}
