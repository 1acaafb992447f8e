/*
 * Receives a download's progress and data chunks, then success or failure.
 */
package com.example.aliyunossplugin;

public interface DownloadCallback {
    void onSuccess();
    void onFailure();
    void onProgressChanged(long currentSize, long totalSize);
    void onReceiveData(byte[] data);
}
