/*
 * Uploads a local file in one of two ways: to the UpYun storage service, signed with a secret read
 * from the local NoticeDB store, or to a server URL as a multipart form field through a blocking
 * POST. Both methods run on the calling thread and wait until the request finishes. Both report
 * failure through their return value instead of throwing.
 */
package com.selmelia.weike.android.model;

import android.content.Context;

import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunUtils;
import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.andframe.bigapple.http.AnHttpUtils;
import com.selmelia.andframe.bigapple.http.client.RequestParams;
import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;

import java.io.File;

/**
 * 文件上传model
 */
public class FileUploadModel {
    /**
     * Returns a successful Result that holds the raw response in both fields. It returns
     * Result(false, null) when there is no network or when any step throws. Only the exception
     * path writes the upload name and the error text to respLog.log under LOG_OUT_PATH; the
     * no-network case returns quietly.
     */
    public Result<String> uploadFileToUpySync(Context context, String fileName, String uploadFileName){

        try{
            if (ContextUtils.hasNetwork(context)){
                String key = new NoticeDB(context, "upYun").getStringValue("apiSecret");
                // The policy stays valid for 50000 seconds from now, counted in whole seconds. For
                // example, at 2,000,123 ms the expiry is 2,000 + 50,000 = 52,000.
                long expiration = (System.currentTimeMillis() / 1000) + 50000;
                String policy = UpYunUtils.makePolicy(uploadFileName, expiration, "weikefile");
                // The signature is computed over the policy text and the stored secret joined by
                // '&'.
                String signature = UpYunUtils.signature(policy + "&" +key);
                String resp = Uploader.upload(policy, signature, "weikefile", fileName);
                return new Result<String>(true, resp, resp);
            }
        }catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("UPYUN:").append(uploadFileName).append("\n").append(e.toString());
            // The log directory is created first so that writeLogcat has somewhere to write.
            File file = new File(Constants.LOG_OUT_PATH);
            if (!file.exists()){
                file.mkdirs();
            }
            FileUtils.writeLogcat(sb.toString(), Constants.LOG_OUT_PATH+"respLog.log", context);
        }
        return new Result<String>(false, null);
    }

    /**
     * 同步上传文件，上传到微课服务器
     * @param url
     * @param uploadFile
     * @return
     */
    public String uploadFileToWpSync(String url, File uploadFile) {
        // Sends the file under the form field name fileItems and returns the response body cast to
        // String. It returns null when the file is null or missing, or when the POST throws.
        RequestParams params = new RequestParams();
        if (uploadFile != null && uploadFile.exists()) {
            try {
                params.put("fileItems", uploadFile);
                AnHttpUtils httpUtils = new AnHttpUtils();
                return (String) httpUtils.postSync(url, params);
            } catch (Exception e) {
                LogUtils.error("error.out", e.getMessage(), e);
            }
        }
        return null;
    }
}
