/*
 * Turns WebView downloads into DownloadManager requests. Each download's arguments are kept in
 * fields, so the download can start at once when the storage permission is held. It can also start
 * later, when MainActivity gets the permission result for REQUEST_STORAGE and calls startDownload.
 * Only the most recent download's arguments are kept, so startDownload enqueues the last one
 * offered.
 */
package com.velrora.ranzhiweb.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.velrora.ranzhiweb.Manifest;
import com.velrora.ranzhiweb.activities.MainActivity;

public class WebDownloadListener implements DownloadListener {

    /**
     * Request code of the storage permission; MainActivity starts the download when it is granted.
     */
    public final static int REQUEST_STORAGE = 11;

    private MainActivity activity;
    private String url;
    private String userAgent;
    private String contentDisposition;
    private String mimetype;

    public WebDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // contentLength is not kept; these four fields are all that startDownload reads.
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;

        // Without the permission nothing is enqueued here; the download waits for MainActivity to
        // call startDownload after a grant.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            startDownload();
        }
    }

    public void startDownload() {
        // With the header attachment; filename="report.pdf", the name is report.pdf. It serves
        // both as the notification title and as the saved file's name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The web view's cookies for this URL go with the request, so the server sees the same
        // session as the page that offered the file. The User-Agent matches the web view's.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setMimeType(mimetype);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes into the public Downloads folder, and its notification stays visible after
        // the download completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
