package com.selmelia.weike.android.interfaces;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * 异步请求的数据回调：在后台线程把回复的 JSON 根对象转换成 Results.object。
 */
public interface AsyncTaskDataCallback {

	/**
	 * @param json 回复的 JSON 根对象
	 * @return 放进 Results.object 的数据
	 */
	Object dataCallback(JSONObject json) throws JSONException;
}
