/*
 * Receives the whole Results, so message and forbidden are both available on failure.
 */
package com.selmelia.weike.android.interfaces;

import com.selmelia.weike.android.entity.Results;

/**
 * 异步任务（BaseHttpTask、CloudUploadTask）的失败回调，在主线程调用。
 */
public interface AsyncTaskFailCallback {

	void failCallback(Results results);
}
