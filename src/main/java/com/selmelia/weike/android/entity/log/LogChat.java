/*
 * Records one chat message send as a log entry. The constructor captures the sender, message,
 * target type, send time and network state, and setters add the response outcome. log then appends
 * one $-separated line to a per-user file under Constants.LOG_OUT_PATH.
 */
package com.selmelia.weike.android.entity.log;

import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.util.FileUtils;

public class LogChat extends LogBase {
	public final static String PATH = Constants.LOG_OUT_PATH;
	public final static String FILE_NAME = "/chat.log";

	private String userId;
	private String msgId;
	private int toType;
	private long sendTime;
	private long respTime;
	private int isSuccess;
	private long costTime;

	private String netState;



	public LogChat(String userId, String msgId, int toType, long sendTime, String netState) {
		this.userId = userId;
		this.msgId = msgId;
		this.toType = toType;
		this.sendTime = sendTime;
		this.netState = netState;
	}

	public void setRespTime(long respTime) {
		this.respTime = respTime;
	}

	public void setIsSuccess(int isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public int getIsSuccess() {
		return isSuccess;
	}

	/**
	 * Narrows the stored long to int, so a cost above Integer.MAX_VALUE wraps to a different
	 * number.
	 */
	public int getCostTime() {
		return (int) costTime;
	}



	/**
	 * Example: userId u1 gives LOG_OUT_PATH + "u1/chat.log", so each user gets their own file.
	 */
	public static String getFullFilePath(String userId) {
		return PATH + userId + FILE_NAME;
	}

	@Override
	public void log() {
		// Fields left unset print as 0. For example, msgId m7, toType 1, sendTime 100, netState
		// wifi and no response give m7$1$100$0$0$0$wifi. userId only picks the file and is not
		// written in the line.
		FileUtils.logToFile(msgId + "$" + toType + "$" + sendTime + "$" + respTime + "$" + isSuccess + "$" + costTime + "$" + netState, getFullFilePath(userId));
	}
}
