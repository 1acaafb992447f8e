/*
 * Receives an upload's progress, then success with the callback body or failure.
 */
package com.example.aliyunossplugin;

public interface UploadCallback {
    void onSuccess(String data);
    void onProgressChanged(long currentSize, long totalSize);
    void onFailure();
}
