/*
 * Downloads a URL into a file through the shared downloader client and passes progress, completion
 * and failure to a listener given at construction.
 */
package com.welnerio.cl.fh.task;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;

import java.io.File;

import cz.msebera.android.httpclient.Header;

/**
 * 下载文件到指定路径，报告进度、完成与失败
 */
public class DownloadersTask {
    private final OnDownloadListener listener;

    public interface OnDownloadListener {
        void OnCompleted(String path);

        void OnFailed(Throwable e);

        void OnProgress(long current, long total);
    }

    public DownloadersTask(OnDownloadListener listener) {
        this.listener = listener;
    }

    public void execute(String url, final String path) {
        File file = new File(path);
        // Creates the target's parent directories first, because the handler writes straight into
        // this file.
        file.getParentFile().mkdirs();
        HttpClientFactory.downloader().get(url, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                listener.OnProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                // Reports the requested path string, not the File that the handler returns.
                listener.OnCompleted(path);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                listener.OnFailed(throwable);
            }
        });
    }
}
