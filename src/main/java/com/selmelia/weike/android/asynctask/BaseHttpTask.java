package com.selmelia.weike.android.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口请求异步任务：execute(ticket, url[, 表单参数])，以POST方式提交并解析返回的json。
 * 成功(success为"1")时dataCallback在后台把json转换为结果对象，successCallback在主线程回调；
 * 失败时failCallback在主线程回调，Results.object为原始返回内容。
 */
public class BaseHttpTask extends AsyncTask<Params, Void, Results> {
    private static final String TAG = "BaseHttpTask";

    private Context context;
    private boolean showProgressDialog;
    private NewProgressDialog progressDialog;
    private AsyncTaskSuccessCallback asyncTaskSuccessCallback;
    private AsyncTaskFailCallback asyncTaskFailCallback;
    private AsyncTaskDataCallback asyncTaskDataCallback;

    public BaseHttpTask(Context context, boolean showProgressDialog) {
        this.context = context;
        this.showProgressDialog = showProgressDialog && context instanceof Activity;
    }

    public void setAsyncTaskSuccessCallback(AsyncTaskSuccessCallback asyncTaskSuccessCallback) {
        this.asyncTaskSuccessCallback = asyncTaskSuccessCallback;
    }

    public void setAsyncTaskFailCallback(AsyncTaskFailCallback asyncTaskFailCallback) {
        this.asyncTaskFailCallback = asyncTaskFailCallback;
    }

    public void setAsyncTaskDataCallback(AsyncTaskDataCallback asyncTaskDataCallback) {
        this.asyncTaskDataCallback = asyncTaskDataCallback;
    }

    @Override
    protected void onPreExecute() {
        if (showProgressDialog) {
            progressDialog = new NewProgressDialog(context);
            ProgressDialogUtils.show("加载中...", progressDialog);
        }
    }

    @Override
    protected Results doInBackground(Params... params) {
        Results results = new Results();
        String ticket = params.length > 0 && params[0] != null ? (String) params[0].getValue() : null;
        String url = (String) params[1].getValue();
        Map<String, String> form = new HashMap<String, String>();
        if (params.length > 2 && params[2] != null && params[2].getValue() instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params[2].getValue()).entrySet()) {
                if (entry.getValue() != null) {
                    form.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        if (!Validators.isEmpty(ticket) && !form.containsKey("ticket")) {
            form.put("ticket", ticket);
        }
        String reply = HttpUtils.requestURLPost(url, form, ticket);
        results.setObject(reply);
        if (Validators.isEmpty(reply)) {
            results.setMessage("网络请求失败，请稍后重试");
            return results;
        }
        try {
            JSONObject json = JSON.parseObject(reply);
            if ("1".equals(json.getString("success"))) {
                results.setSuccess(true);
                results.setMessage(json.getString("message"));
                results.setObject(asyncTaskDataCallback == null ? null : asyncTaskDataCallback.dataCallback(json));
            } else {
                String message = json.getString("message");
                results.setMessage(Validators.isEmpty(message) ? "请求失败" : message);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "解析返回数据失败：" + reply, e);
            results.setSuccess(false);
            results.setMessage("数据解析失败");
            results.setObject(reply);
        }
        return results;
    }

    @Override
    protected void onPostExecute(Results results) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (results.isSuccess()) {
            if (asyncTaskSuccessCallback != null) {
                asyncTaskSuccessCallback.successCallback(results);
            }
        } else if (asyncTaskFailCallback != null) {
            asyncTaskFailCallback.failCallback(results);
        }
    }
}
