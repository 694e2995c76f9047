package com.selmelia.weike.android.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.model.FileUploadModel;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.view.NewProgressDialog;

/**
 * 上传本地文件到云存储的异步任务：execute(本地文件路径)，保存到构造时给出的远程路径。
 * 成功时Results.object为保存的相对路径。
 */
public class CloudUploadTask extends AsyncTask<Params, Void, Results> {
    private Context context;
    private boolean showProgressDialog;
    private String remotePath;
    private NewProgressDialog progressDialog;
    private AsyncTaskSuccessCallback asyncTaskSuccessCallback;
    private AsyncTaskFailCallback asyncTaskFailCallback;

    public CloudUploadTask(Context context, boolean showProgressDialog, String remotePath) {
        this.context = context;
        this.showProgressDialog = showProgressDialog && context instanceof Activity;
        this.remotePath = remotePath;
    }

    public void setAsyncTaskSuccessCallback(AsyncTaskSuccessCallback asyncTaskSuccessCallback) {
        this.asyncTaskSuccessCallback = asyncTaskSuccessCallback;
    }

    public void setAsyncTaskFailCallback(AsyncTaskFailCallback asyncTaskFailCallback) {
        this.asyncTaskFailCallback = asyncTaskFailCallback;
    }

    @Override
    protected void onPreExecute() {
        if (showProgressDialog) {
            progressDialog = new NewProgressDialog(context);
            ProgressDialogUtils.show("上传中...", progressDialog);
        }
    }

    @Override
    protected Results doInBackground(Params... params) {
        Results results = new Results();
        String localFile = (String) params[0].getValue();
        Result<String> result = new FileUploadModel().uploadFileToUpySync(context, localFile, remotePath);
        results.setSuccess(result.isSuccess());
        results.setObject(result.getValue());
        results.setMessage(result.isSuccess() ? "上传成功" : "上传失败");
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
