/*
 * Receives the Results; the receiver casts getObject() to whatever the task stored.
 */
package com.selmelia.weike.android.interfaces;

import com.selmelia.weike.android.entity.Results;

/**
 * 异步任务（BaseHttpTask、CloudUploadTask）的成功回调，在主线程调用。
 */
public interface AsyncTaskSuccessCallback {

	void successCallback(Results results);
}
