package com.Renrivo.android.helpers;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads a URL into a file on a background thread. The hooks run on the main thread, in order:
 * pre-download (gets the URL), percent progress, post-download (null on success, else the error).
 */
public class DownloadTask {

    public interface OnPreDownload {
        void onPreDownload(Object value);
    }

    public interface OnUpdateDownload {
        void onUpdateDownload(int percent);
    }

    public interface OnPostDownload {
        void onPostDownload(Object error);
    }

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "DownloadTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler;

    private OnPreDownload onPreDownload;
    private OnUpdateDownload onUpdateDownload;
    private OnPostDownload onPostDownload;

    public DownloadTask(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setOnPreDownload(OnPreDownload onPreDownload) {
        this.onPreDownload = onPreDownload;
    }

    public void setOnUpdateDownload(OnUpdateDownload onUpdateDownload) {
        this.onUpdateDownload = onUpdateDownload;
    }

    public void setOnPostDownload(OnPostDownload onPostDownload) {
        this.onPostDownload = onPostDownload;
    }

    public void execute(String url, String targetPath) {
        mainHandler.post(() -> {
            if (onPreDownload != null) {
                onPreDownload.onPreDownload(url);
            }
        });
        EXECUTOR.execute(() -> {
            Object error = download(url, targetPath);
            mainHandler.post(() -> {
                if (onPostDownload != null) {
                    onPostDownload.onPostDownload(error);
                }
            });
        });
    }

    private Object download(String url, String targetPath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return "HTTP " + status + " " + connection.getResponseMessage();
            }
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(targetPath)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (length > 0) {
                        int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            mainHandler.post(() -> {
                                if (onUpdateDownload != null) {
                                    onUpdateDownload.onUpdateDownload(percent);
                                }
                            });
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            new File(targetPath).delete();
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
