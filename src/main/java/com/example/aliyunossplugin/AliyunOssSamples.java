/*
 * Builds an OSS client from a region, a bucket and STS credentials for a single transfer.
 * asyncGetObject downloads the bucket and object given to the constructor and streams the body in
 * chunks to a DownloadCallback. uploadObject sends a local file to the bucket and key passed to
 * it, with an optional server callback, and reports through an UploadCallback. Callbacks arrive on
 * SDK threads, and the caller moves them to another thread if it needs to. Each instance creates
 * its own client.
 */
package com.example.aliyunossplugin;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AliyunOssSamples {
    /**
     * Only asyncGetObject uses these two fields; uploadObject takes its bucket and key as
     * arguments.
     */
    private String bucketKey;
    private String objectKey;

    protected OSS oss; // OSS Client对象，主要的操作都通过它

    /**
     * The plugin passes commitId as objectKey and region as endpointKey. The last three arguments
     * are the STS credentials.
     */
    public AliyunOssSamples(Context context, String objectKey,
                            String endpointKey, String bucketKey,
                            String accessKeyId, String accessKeySecret, String securityToken) {
        String endpoint = "https://" + endpointKey + ".aliyuncs.com";

        this.bucketKey = bucketKey;
        this.objectKey = objectKey;

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        // SDK logging is switched on each time an instance is built.
        OSSLog.enableLog();

        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                accessKeyId, accessKeySecret, securityToken);
        oss = new OSSClient(context, endpoint, credentialProvider, conf);
    }


    public void asyncGetObject(final DownloadCallback downloadCallback) {
        GetObjectRequest get = new GetObjectRequest(bucketKey, objectKey);
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                // Sizes are passed through unchanged, and the plugin replaces a total of zero or
                // less with currentSize.
                downloadCallback.onProgressChanged(currentSize, totalSize);
            }
        });

        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // The whole body is read inside the SDK success callback, so that callback thread
                // stays busy until the stream ends.
                InputStream content = result.getObjectContent();
                byte[] buffer = new byte[2048];
                int len;
                try {
                    while ((len = content.read(buffer)) != -1) {
                        // The shared buffer is reused by the next read, so each chunk is copied
                        // out at its exact length; a final read of 500 bytes gives a 500-byte
                        // array, not 2048 bytes with a stale tail.
                        byte[] rdbuffer = new byte[len];
                        System.arraycopy(buffer, 0, rdbuffer, 0, len);
                        downloadCallback.onReceiveData(rdbuffer);
                    }
                    // Success is reported only after read returns -1. An IOException partway
                    // through reports failure after some chunks have already been delivered.
                    downloadCallback.onSuccess();
                } catch (IOException e) {
                    downloadCallback.onFailure();
                } finally {
                    // The stream is closed whether reading finished or failed.
                    IOUtils.safeClose(content);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Failure is reported for both kinds of exception, but only the client exception's
                // stack trace is printed.
                downloadCallback.onFailure();
                if (clientException != null) {
                    clientException.printStackTrace();
                }
            }
        });

    }

    public OSSAsyncTask uploadObject(String bucketKey,
                                     String objectKey, String filepath, final String callbackUrl,
                                     String callbackPrefix, final Map<String,String> customVars,
                                     final UploadCallback uploadCallback) {
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketKey, objectKey, filepath);

        // 进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                uploadCallback.onProgressChanged(currentSize, totalSize);
            }
        });
        // With a null or empty callbackUrl no callback parameters are set, and callbackPrefix and
        // customVars are ignored.
        final boolean hasCallback = callbackUrl != null && !callbackUrl.isEmpty();
        if(hasCallback) {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackUrl);
                    // callbackPrefix is sent to OSS as the callbackBody parameter.
                    put("callbackBody", callbackPrefix);
                }
            });
            put.setCallbackVars(customVars);
        }
        // The task is returned so that the caller can keep it and cancel the upload.
        return oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Without a callback the success data is "", so the SDK's return body is read only
                // when a callback was requested.
                String callbackBody = "";
                if(hasCallback){
                    callbackBody = result.getServerCallbackReturnBody();
                }
                uploadCallback.onSuccess(callbackBody);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                // 本地异常如网络异常等
                uploadCallback.onFailure();
            }
        });

    }


}
