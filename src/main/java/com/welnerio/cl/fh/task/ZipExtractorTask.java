/*
 * Extracts every entry of a zip file into a directory on a background thread, reports progress
 * counted in entries, and returns any IOException as the task result. The listener's callbacks run
 * on the main thread through onProgressUpdate and onPostExecute. When replaceAll is false, files
 * that already exist are kept and only missing ones are written. Call execute only once, because
 * an AsyncTask cannot run twice.
 */
package com.welnerio.cl.fh.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 在后台把 zip 解压到目录，报告进度、完成与失败；完成后删除 zip
 */
public class ZipExtractorTask extends AsyncTask<Void, Long, Throwable> {
    private final File zip;
    private final File outDir;
    private final Context context;
    private final boolean replaceAll;
    private final OnZipExtractorListener listener;

    public interface OnZipExtractorListener {
        void OnProgress(long current, long total);

        void OnFailed(Throwable e);

        void OnCompleted();
    }

    public ZipExtractorTask(String zip, String outDir, Context context, boolean replaceAll, OnZipExtractorListener listener) {
        this.zip = new File(zip);
        this.outDir = new File(outDir);
        this.context = context;
        this.replaceAll = replaceAll;
        this.listener = listener;
    }

    public void execute() {
        // The cast selects AsyncTask's varargs execute with one null parameter; a bare execute()
        // would call this same overload again.
        execute((Void) null);
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            // Progress counts all entries, folders included, so current runs from 1 to total; for
            // example, a zip with 3 files and 1 folder reports 1/4 through 4/4.
            long total = zipFile.size();
            long current = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (replaceAll || !file.exists()) {
                    // Parent folders are created here because directory entries need not come
                    // before their files, or appear at all.
                    file.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                publishProgress(++current, total);
            }
            return null;
        } catch (IOException e) {
            // Returned rather than thrown so that onPostExecute can report it; only IOException is
            // caught.
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        listener.OnProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (error != null) {
            listener.OnFailed(error);
        } else {
            context.deleteFile(zip.getPath());
            listener.OnCompleted();
        }
    }
}
