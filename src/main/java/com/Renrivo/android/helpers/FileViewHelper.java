package com.Renrivo.android.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.IconTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.manager.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Downloads files (or decodes base64 data urls) and opens or shares them.
 */
public class FileViewHelper {

    private Activity mActivity;
    private Context mContext;

    private ProgressDialog mProgressDialog;
    private ViewGroup mDownloadInfoContainer;

    // region Constructor

    /**
     * Constructor of FileViewHelper
     *
     * @param activity              to apear at
     * @param downloadInfoContainer that shows the download info
     */
    public FileViewHelper(@NonNull Activity activity, @NonNull ViewGroup downloadInfoContainer) {
        mActivity = activity;
        mDownloadInfoContainer = downloadInfoContainer;
    }

    /**
     * Constructor of FileViewHelper
     *
     * @param context to manage the fileviews
     */
    public FileViewHelper(@NonNull Context context) {
        mContext = context;
    }

    // endregion Constructor

    // region Public Methods

    /**
     * Download a file from server/ cache and open it directly.
     *
     * @param downloadUrl given sever url
     * @param fileName    to store -> to view app
     * @param fileMimeType prefered mine type for file opening
     */
    public void downloadAndOpenFile(@NonNull String downloadUrl, @NonNull String fileName, @NonNull String fileMimeType) {
        PermissionManager.checkPermission(mActivity, PermissionManager.PERMISSIONS.STORAGE, result -> {
            if (result) {
                File file;

                try {
                    // Splits only at the last dot, so "a.b.pdf" gives ["a.b", "pdf"]. A name with
                    // no dot gives one part and the method returns without downloading.
                    String[] nameAndType = fileName.split("\\.(?=[^\\.]+$)");
                    File cacheDir = mActivity.getExternalCacheDir();
                    // Refuses names whose canonical path would leave the cache dir, for example
                    // "../x.pdf". A null cache dir skips the check, and createTempFile then uses
                    // the default temp directory.
                    if (cacheDir != null && !isInDirectory(cacheDir, new File(cacheDir, fileName))) {
                        return;
                    }
                    if (nameAndType.length == 2) {
                        // createTempFile adds a random infix to the prefix, so repeated opens of
                        // the same name never overwrite each other. The prefix must have at least
                        // 3 characters or it throws IllegalArgumentException, so a shorter one is
                        // padded with underscores.
                        file = File.createTempFile(nameAndType[0].length() < 3 ? nameAndType[0] + "___" : nameAndType[0], "." + nameAndType[1], cacheDir);
                    } else return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                if (isBase64Url(downloadUrl)) {
                    if (decodeAndSaveBase64(downloadUrl, file)) {
                        viewFile(file, fileMimeType);
                        // deleteOnExit only removes the file when the VM exits normally, so cached
                        // copies can outlive this call.
                        file.deleteOnExit();
                    }
                } else {
                    DownloadTask downloadTask = getDownloadTask();
                    // A non-null value here means the download failed. mProgressDialog was set by
                    // the pre-download hook, so this callback must not run before that hook.
                    downloadTask.setOnPostDownload((error) -> {
                        mProgressDialog.dismiss();
                        if (error != null) {
                            Toast.makeText(getContext(), mActivity.getString(R.string.fileViewer_download_error), Toast.LENGTH_LONG).show();
                        } else {
                            viewFile(file, fileMimeType);
                            file.deleteOnExit();
                        }
                    });

                    downloadTask.execute(downloadUrl, file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Download a file from server/ cache into the downloads directory and show a download info.
     *
     * @param downloadUrl given sever url
     * @param fileName    to store
     * @param fileMimeType prefered mine type for file opening
     */
    public void downloadFile(@NonNull String downloadUrl, @NonNull String fileName, @NonNull String fileMimeType) {
        PermissionManager.checkPermission(mActivity, PermissionManager.PERMISSIONS.STORAGE, result -> {
            if (result) {
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(downloadDir, fileName);
                // Stops a file name like "../x" from writing outside the public Downloads
                // directory.
                if (!isInDirectory(downloadDir, file)) {
                    return;
                }

                if (isBase64Url(downloadUrl)) {
                    if (decodeAndSaveBase64(downloadUrl, file)) {
                        // The permission callback may not run on the UI thread, and
                        // showDownloadInfo changes views, so it is posted.
                        mActivity.runOnUiThread(() -> showDownloadInfo(file, fileName, fileMimeType));
                    }
                } else {
                    DownloadTask downloadTask = getDownloadTask();
                    downloadTask.setOnPostDownload((error) -> {
                        mProgressDialog.dismiss();
                        if (error != null) {
                            Toast.makeText(getContext(), mActivity.getString(R.string.fileViewer_download_error), Toast.LENGTH_LONG).show();
                        } else {
                            showDownloadInfo(file, fileName, fileMimeType);
                        }
                    });

                    downloadTask.execute(downloadUrl, file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Open file from given File
     *
     * @param file
     * @param preferedMimeType when found none
     */
    public void viewFile(@Nullable File file, @NonNull String preferedMimeType) {
        if (file == null) return;

        String mimeType = getMimeType(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getExportedFileUri(file), mimeType != null ? mimeType : preferedMimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pckManager = getContext().getPackageManager();
        List<ResolveInfo> activityList = pckManager.queryIntentActivities(intent, 0);

        // If no app handles ACTION_VIEW for this type, it falls back to ACTION_SEND on the same
        // intent. startActivity can still throw if nothing handles that either.
        if (activityList.size() == 0) {
            intent.setAction(Intent.ACTION_SEND);
        }

        getContext().startActivity(intent);
    }

    /**
     * Share / View file from given File
     *
     * @param file
     * @param preferedMimeType when found none
     */
    public void shareFile(@Nullable File file, @NonNull String preferedMimeType) {
        if (file == null) return;

        String mimeType = getMimeType(file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType != null ? mimeType : preferedMimeType);
        intent.putExtra(Intent.EXTRA_STREAM, getExportedFileUri(file));
        getContext().startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Get from given File the share/ view url
     *
     * @param file
     */
    public Uri getExportedFileUri(@NonNull File file) {
        // The authority must match a FileProvider declared as "<package>.provider", and the file
        // must lie under one of its configured paths, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
    }

    // endregion Public Methods

    // region Private Methods

    /**
     * Show given requirements to open file from given File
     *
     * @param file
     * @param fileName
     * @param fileMimeType
     */
    private void showDownloadInfo(@NonNull File file, @NonNull String fileName, @NonNull String fileMimeType) {
        // Reuses an already inflated banner, so repeated downloads never stack banners in the
        // container.
        View downloadInfo = mDownloadInfoContainer.findViewById(R.id.bottom_download_info);
        if (downloadInfo == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            downloadInfo = inflater.inflate(R.layout.smartclient_bottom_download_info, mDownloadInfoContainer, false);

            mDownloadInfoContainer.addView(downloadInfo);
        }

        TextView bottomDownloadInfoFileName = downloadInfo.findViewById(R.id.bottom_download_info_fileName);
        View bottomDownloadInfoOpen = downloadInfo.findViewById(R.id.bottom_download_info_open);
        IconTextView bottomDownloadInfoDismiss = downloadInfo.findViewById(R.id.bottom_download_info_dismiss);
        bottomDownloadInfoDismiss.setText(IconManager.getINSTANCE().getFontAwesomeIcon("ts-wrong"));

        ViewGroup parent = (ViewGroup) downloadInfo.getParent();

        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(500);
        transition.addTarget(downloadInfo);

        View finalDownloadInfo = downloadInfo;

        bottomDownloadInfoFileName.setText(fileName);
        bottomDownloadInfoOpen.setOnClickListener(view -> {
            viewFile(file, fileMimeType);
            TransitionManager.beginDelayedTransition(parent, transition);
            finalDownloadInfo.setVisibility(View.GONE);
        });

        bottomDownloadInfoDismiss.setOnClickListener(view -> {
            TransitionManager.beginDelayedTransition(parent, transition);
            finalDownloadInfo.setVisibility(View.GONE);
        });

        // Hides the banner after 5 s, unless a later download has shown it again since.
        Object shownBy = new Object();
        finalDownloadInfo.setTag(shownBy);
        new Handler().postDelayed(() -> {
            if (finalDownloadInfo.getTag() != shownBy) {
                return;
            }
            TransitionManager.beginDelayedTransition(parent, transition);
            finalDownloadInfo.setVisibility(View.GONE);
        }, 5000);

        TransitionManager.beginDelayedTransition(parent, transition);
        downloadInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Get mime type from given File
     */
    private String getMimeType(@NonNull File file) {
        String mimeType = null;

        // getFileExtensionFromUrl returns an empty string when no extension is found, not null. In
        // that case the map lookup gives null and the content resolver is tried next.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        if (fileExtension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        }

        if (mimeType == null) {
            ContentResolver cR = getContext().getContentResolver();
            mimeType = cR.getType(Uri.fromFile(file));
        }

        return mimeType;
    }

    /**
     * Get from given URL base 64 string
     */
    private String getBase64Data(String url) {
        // Takes the text after the last comma: "data:x;base64,QUJD" gives "QUJD".
        int dataStart = url.lastIndexOf(",");
        if (dataStart != -1) {
            url = url.substring(dataStart + 1);
        }

        // Removes any query part that follows the payload.
        int queryStart = url.indexOf("?");
        if (queryStart != -1) {
            url = url.substring(0, queryStart);
        }

        return url;
    }

    /**
     * True if URL is base 64 string
     */
    private boolean isBase64Url(@NonNull String url) {
        // Only needs "base64" somewhere in the url, not exactly in the header.
        return !TextUtils.isEmpty(url) && url.startsWith("data:") && url.contains("base64");
    }

    /**
     * Decode and save base 64 string to file
     */
    private boolean decodeAndSaveBase64(@NonNull String url, @NonNull File file) {
        boolean success = true;

        try {
            String b64 = getBase64Data(url);
            byte[] data = Base64.decode(b64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // The broad catch turns any failure, including bad base64, into a toast and a false
            // result.
            try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
                fos.write(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mActivity, mActivity.getString(R.string.fileViewer_download_error) + ex.getMessage(), Toast.LENGTH_LONG).show();
            success = false;
        }

        return success;
    }

    /**
     * True if given File lies inside the given directory
     */
    private boolean isInDirectory(@NonNull File dir, @NonNull File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling like "/a/bc" from matching base "/a/b". A
            // canonicalization failure counts as outside.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get defaut given Context
     */
    private Context getContext() {
        // The Context-only constructor leaves mActivity null. Download methods and the progress
        // dialog need mActivity, so that form suits only viewFile and shareFile.
        return mActivity == null ? mContext : mActivity;
    }

    /**
     * Get basic Download Task
     */
    private DownloadTask getDownloadTask() {
        DownloadTask downloadTask = new DownloadTask(getContext());
        downloadTask.setOnPreDownload((object) -> {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.fileViewer_download_info));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        });
        downloadTask.setOnUpdateDownload((value) -> {
            // The first progress update switches the dialog from indeterminate to a 0..100 percent
            // bar.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(value);
        });

        return downloadTask;
    }

    // endregion Private Methods

}
