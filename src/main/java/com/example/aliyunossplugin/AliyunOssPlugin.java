/*
 * Connects the Flutter method channel "aliyun_oss_plugin" to OSS downloads and uploads.
 * onMethodCall dispatches on the method name. For a download or an upload it reads the call
 * arguments on a new thread, builds a fresh AliyunOssSamples client and passes it callbacks, and
 * the callbacks post the result and any progress or data events back to the main thread. Uploads
 * are recorded in uploadTasks so that cancelUploadTask can find them by bucket and commitId. The
 * channel is created in onAttachedToEngine, and the activity given to each client comes from the
 * ActivityAware hooks.
 */
package com.example.aliyunossplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** AliyunOssPlugin */
public class AliyunOssPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
  private Context context;
  private Activity activity;
  private MethodChannel methodChannel;
  /**
   * The handler is bound to the main looper when the plugin is constructed, so runnables posted
   * from SDK or worker threads run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Keyed by bucket + "-" + commitId so that cancelUploadTask can find a running upload. An entry
   * is removed on success, on failure or on cancel. A second upload with the same bucket and
   * commitId replaces the earlier entry. Worker threads and the UI thread both use it.
   */
  private Map<String, OSSAsyncTask> uploadTasks = new ConcurrentHashMap<>();

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Any method name not listed below falls to the default branch and is answered with
    // notImplemented.
    switch (call.method) {
      case "downloadToFilePath": {
        // The download runs on a new thread. Every result and channel call is posted back to the
        // UI thread through runOnUIThread.
        new Thread(new Runnable() {
          @Override
          public void run() {
            final String commitId = call.argument("commitId");
            String region = call.argument("region");
            String bucket = call.argument("bucket");
            String accessKeyId = call.argument("accessKeyId");
            String accessKeySecret = call.argument("accessKeySecret");
            String stsToken = call.argument("stsToken");

            AliyunOssSamples samples = new AliyunOssSamples(activity, commitId,
                    region, bucket, accessKeyId, accessKeySecret, stsToken);

            // asyncGetObject returns no task and nothing is stored in uploadTasks, so
            // cancelUploadTask cannot stop a download.
            samples.asyncGetObject(new DownloadCallback() {
              @Override
              public void onSuccess() {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    // A download answers with a boolean: true on success and false on failure,
                    // never with an error result.
                    result.success(true);
                  }
                });
              }

              @Override
              public void onFailure() {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    result.success(false);
                  }
                });
              }

              @Override
              public void onProgressChanged(long currentSize, long totalSize) {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("commitId", commitId);
                    map.put("currentSize", currentSize);
                    // When the SDK reports a total of zero or less, currentSize is sent as the
                    // total; for example, current 4096 with total -1 is sent as 4096 of 4096.
                    map.put("totalSize", totalSize > 0 ? totalSize : currentSize);
                    methodChannel.invokeMethod("onProgressChanged", map);
                  }
                });
              }

              @Override
              public void onReceiveData(final byte[] data) {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("commitId", commitId);
                    // Each chunk is sent as its own event tagged with commitId, so the Dart side
                    // can route chunks when several downloads run at once. onSuccess is called
                    // only after the read loop ends, so the result is posted after the last chunk
                    // event.
                    map.put("data", data);
                    methodChannel.invokeMethod("onReceiveData", map);
                  }
                });
              }
            });
          }
        }).start();
        break;
      }
      case "uploadProjectFileToCloud": {
        new Thread(new Runnable() {
          @Override
          public void run() {
            final String commitId = call.argument("commitId");
            String region = call.argument("region");
            final String bucket = call.argument("bucket");
            String accessKeyId = call.argument("accessKeyId");
            String accessKeySecret = call.argument("accessKeySecret");
            String stsToken = call.argument("stsToken");
            String filePath = call.argument("filePath");
            String callbackUrl = call.argument("callbackUrl");
            String callbackBody = call.argument("callbackBody");
            Map<String, String> callbackVar = call.argument("callbackVar");

            AliyunOssSamples samples = new AliyunOssSamples(activity, commitId,
                     region, bucket, accessKeyId, accessKeySecret, stsToken);

            // uploadObject returns the task straight away, and its callbacks later run on SDK
            // threads.
            OSSAsyncTask task = samples.uploadObject(bucket, commitId, filePath,
                    callbackUrl,callbackBody, callbackVar, new UploadCallback() {
              @Override
              public void onSuccess(String data) {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    // The upload result is a map: isSuccess is true and data is the server
                    // callback body, or "" when no callbackUrl was given.
                    result.success(new HashMap<String, Object>() {{
                      put("isSuccess", true);
                      put("data", data);
                    }});
                    uploadTasks.remove(bucket + "-" + commitId);
                  }
                });
              }

              @Override
              public void onProgressChanged(long currentSize, long totalSize) {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("commitId", commitId);
                    map.put("currentSize", currentSize);
                    map.put("totalSize", totalSize > 0 ? totalSize : currentSize);
                    // Upload progress uses its own event name, so the Dart side can tell it apart
                    // from download progress.
                    methodChannel.invokeMethod("onUploadProgressChanged", map);
                  }
                });
              }

              @Override
              public void onFailure() {
                runOnUIThread(new Runnable() {
                  @Override
                  public void run() {
                    result.success(new HashMap<String, Object>() {{
                      put("isSuccess", false);
                    }});
                    uploadTasks.remove(bucket + "-" + commitId);
                  }
                });
              }
            });
            // The key must be built exactly as in cancelUploadTask and the completion callbacks;
            // for example, bucket "b" and commitId "c1" give "b-c1".
            uploadTasks.put(bucket + "-" + commitId, task);
          }
        }).start();
        break;
      }
      case "cancelUploadTask": {
        // Cancel runs directly on the calling thread because it only looks up the task and cancels
        // it.
        String commitId = call.argument("commitId");
        String bucket = call.argument("bucket");
        String key = bucket + "-" + commitId;
        OSSAsyncTask task = uploadTasks.get(key);
        if (task != null) {
          // cancel is called only if the task is not already canceled, but the entry is removed in
          // both cases.
          if (!task.isCanceled()) {
            task.cancel();
          }
          uploadTasks.remove(key);
        }
        // The reply is null whether or not a task was found, so the caller cannot tell whether
        // anything was canceled.
        result.success(null);
        break;
      }
      default: {
        result.notImplemented();
      }
    }


  }

  /**
   * Posts to the main looper, not to the activity, which is null between a detach and the next
   * attach or reattach, so a transfer that outlives its activity is still answered.
   */
  private void runOnUIThread(Runnable runnable) {
    mainHandler.post(runnable);
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // The channel name must match the one the Dart side uses.
    methodChannel = new MethodChannel(binding.getBinaryMessenger(), "aliyun_oss_plugin");
    methodChannel.setMethodCallHandler(this);
    context = binding.getApplicationContext();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handler before dropping the channel stops further calls from reaching this
    // instance.
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    context = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // During a configuration change the activity stays null until
    // onReattachedToActivityForConfigChanges supplies the new one.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }
}
