/*
 * Mutable outcome object passed from an async task to its success or fail callback. object is
 * typed Object, so each receiver must cast it to whatever the producing task stored, for example a
 * String path. success and forbidden both default to false, so a Results that is never filled in
 * reads as a plain failure.
 */
package com.selmelia.weike.android.entity;

/**
 * 异步任务 / 网络请求的结果。
 * BaseHttpTask 成功时 object 为数据回调的返回值，失败时 object 为原始回复文本、message 为服务器的提示；
 * CloudUploadTask 成功时 object 为存储路径。forbidden 表示内容被敏感词检查拒绝。
 */
public class Results {
	private boolean success;
	private boolean forbidden;
	private String message;
	private Object object;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isForbidden() {
		return forbidden;
	}

	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
