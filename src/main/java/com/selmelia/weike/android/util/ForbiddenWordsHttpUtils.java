/*
 * Checks a piece of text against the server's forbidden-word endpoint with one blocking POST and
 * turns the reply into a Results object. The endpoint sits under the configured site URL, and the
 * reply's success, forbidden and message fields decide what the caller may send.
 */
package com.selmelia.weike.android.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;

import java.util.HashMap;
import java.util.Map;

/**
 * 敏感词检测（同步请求，需在后台线程调用）
 */
public class ForbiddenWordsHttpUtils {

    private static final String TAG = ForbiddenWordsHttpUtils.class.getSimpleName();

    /**
     * 检测文字是否包含敏感词
     *
     * @return isSuccess()为true表示可以发送；isForbidden()为true表示包含敏感词；getMessage()为提示文字
     */
    public static Results queryForbiddenWords(Context context, LoginedUser user, String words) {
        // Both flags start false, so every early return reports "cannot send, not forbidden"; only
        // a parsed reply can set success.
        Results results = new Results();
        results.setSuccess(false);
        results.setForbidden(false);

        String url = user.getWebsiteConfig().getEtohUrl() + "/forbiddenWords/check.htm";
        Map<String, String> params = new HashMap<String, String>();
        params.put("words", words);
        params.put("userId", user.getUserId());
        // The ticket is added as a parameter only when it is non-empty.
        if (!Validators.isEmpty(user.getTicket())) {
            params.put("ticket", user.getTicket());
        }

        String response = HttpUtils.requestURLPost(url, params, user.getTicket());
        // A null or empty body is treated as a failed request, and the caller gets a retry
        // message.
        if (Validators.isEmpty(response)) {
            results.setMessage("网络请求失败，请稍后重试");
            return results;
        }

        JSONObject json;
        try {
            json = JSON.parseObject(response);
        } catch (Exception e) {
            LogUtils.error(TAG, "敏感词检测返回解析失败：" + response, e);
            json = null;
        }
        if (json == null) {
            results.setMessage("敏感词检测失败");
            return results;
        }

        // Only the string "1" counts as success; forbidden is honoured only when success is false,
        // so a reply with success "1" and forbidden true still reads as sendable.
        results.setSuccess("1".equals(json.getString("success")));
        results.setForbidden(!results.isSuccess() && json.getBooleanValue("forbidden"));
        results.setMessage(json.getString("message"));
        return results;
    }
}
