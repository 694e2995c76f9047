package com.selmelia.weike.android.common;

import android.os.Environment;

/**
 * 全局常量：本地存储目录和广播的 action。
 * 目录都在外部存储的 weike 目录下，并以 "/" 结尾，文件名直接拼在后面。
 */
public class Constants {

	/** 本应用在外部存储上的根目录（以 "/" 结尾） */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/weike/";

	/** 附件下载目录：+ 附件 id + "/" + 文件名 */
	public static final String ATTACHMENT_DOWNLOAD_PATH = ROOT_PATH + "attachment/";
	/** 班级圈、圈子话题切图目录：+ uuid + "/s|m|l" */
	public static final String CLASS_IMAGE_PATH = ROOT_PATH + "class_image/";
	/** 群头像目录：+ 群 id */
	public static final String GROUP_PORTRAIT_PATH = ROOT_PATH + "group_portrait/";
	/** 群头像临时目录：+ 群 id */
	public static final String GROUP_PORTRAIT_PATH_TEMP = ROOT_PATH + "group_portrait_temp/";
	/** 本地图片目录：+ uuid + ".tmp" / ".jpg" */
	public static final String IMAGE_PATH = ROOT_PATH + "image/";
	/** 图片缓存目录（清除缓存时删除） */
	public static final String IMAGE_PATH_CACHE = ROOT_PATH + "image_cache/";
	/** 临时图片目录（清除缓存时删除） */
	public static final String IMAGE_PATH_TEMP = ROOT_PATH + "image_temp/";
	/** 学习圈切图目录：+ uuid + "/s|m|l" */
	public static final String LEARNING_CIRCLE_IMAGE_PATH = ROOT_PATH + "learning_image/";
	/** 日志目录 */
	public static final String LOG_OUT_PATH = ROOT_PATH + "log/";
	/** 成员头像下载目录：+ md5(地址) */
	public static final String USER_PORTRAIT_PATH = ROOT_PATH + "user_portrait/";
	/** 视频目录（清除缓存时删除） */
	public static final String VIDEO_PATH = ROOT_PATH + "video/";
	/** 语音缓存目录：+ md5(地址) + ".amr" */
	public static final String VOICE_PATH_CLASS = ROOT_PATH + "voice/";

	private static final String ACTION_PREFIX = "com.selmelia.weike.android.";

	/** 好友资料变化（孩子头像修改后） */
	public static final String ACTION_FRIEND_CHANGE = ACTION_PREFIX + "ACTION_FRIEND_CHANGE";
	/** 群头像加人后重新上传 */
	public static final String ACTION_GROUP_PORTRAIT_ADD_UPLOAD = ACTION_PREFIX + "ACTION_GROUP_PORTRAIT_ADD_UPLOAD";
	/** 群头像减人后重新上传 */
	public static final String ACTION_GROUP_PORTRAIT_DELETE_UPLOAD = ACTION_PREFIX + "ACTION_GROUP_PORTRAIT_DELETE_UPLOAD";
	/** 群头像已更新 */
	public static final String ACTION_GROUP_PORTRAIT_UPDATE = ACTION_PREFIX + "ACTION_GROUP_PORTRAIT_UPDATE";
	/** 刷新孩子列表里的头像 */
	public static final String ACTION_REFERSH_CHILDlIST_HEAD = ACTION_PREFIX + "ACTION_REFERSH_CHILDlIST_HEAD";
	/** 刷新孩子详情 */
	public static final String ACTION_REFERSH_MY_CHILDINFO_LIST = ACTION_PREFIX + "ACTION_REFERSH_MY_CHILDINFO_LIST";
	/** 刷新孩子列表 */
	public static final String ACTION_REFERSH_MY_CHILDlIST = ACTION_PREFIX + "ACTION_REFERSH_MY_CHILDlIST";
	/** 刷新班级列表 */
	public static final String ACTION_REFERSH_MY_CLASSlIST = ACTION_PREFIX + "ACTION_REFERSH_MY_CLASSlIST";
	/** 网页发起的扫码结果，extra "scanValue" */
	public static final String ACTION_WEBVIEW_SCAN_QRCODE = ACTION_PREFIX + "ACTION_WEBVIEW_SCAN_QRCODE";
	/** 圈子话题状态变化，extra "share" */
	public static final String CIRCLE_NOTICE_UPDATE = ACTION_PREFIX + "CIRCLE_NOTICE_UPDATE";
	/** 班级圈分享状态变化，extra "groupShare" */
	public static final String CLASS_CIRCLE_SHARE_CHANGE = ACTION_PREFIX + "CLASS_CIRCLE_SHARE_CHANGE";
	/** 班级通知发送失败 */
	public static final String CLAZZ_WRITE_NOTICE_FAILED = ACTION_PREFIX + "CLAZZ_WRITE_NOTICE_FAILED";
	/** 班级通知发送成功 */
	public static final String CLAZZ_WRITE_NOTICE_SUCCESS = ACTION_PREFIX + "CLAZZ_WRITE_NOTICE_SUCCESS";
	/** 新建了圈子，extra "newCircle" */
	public static final String CREATE_CIRCLE_BROADCAST = ACTION_PREFIX + "CREATE_CIRCLE_BROADCAST";
	/** 学习圈分享状态变化，extra "learningCircle" */
	public static final String LEARNING_CIRCLE_SHARE_CHANGE = ACTION_PREFIX + "LEARNING_CIRCLE_SHARE_CHANGE";
	/** 发给消息客户端服务的广播 */
	public static final String MSG_CLIENT_SERVICE_BROADCAST = ACTION_PREFIX + "MSG_CLIENT_SERVICE_BROADCAST";
	/** 新消息通知，extra "new_msg"（NewMsgTypeEnum 的值） */
	public static final String NOTIFICATION_BROADCAST = ACTION_PREFIX + "NOTIFICATION_BROADCAST";
}
