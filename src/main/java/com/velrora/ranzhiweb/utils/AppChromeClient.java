/*
 * Passes the page's loading progress and title to MainActivity, and serves the page's file and
 * location requests through it. A file request stores the page's callback, here or on the
 * activity, then starts a system picker for any openable content. The request code tells
 * MainActivity which of the two callback kinds to answer. A location request is answered at once
 * when fine location is already granted. Otherwise it is parked on the activity while the
 * permission is asked for, and answered from the permission result.
 */
package com.velrora.ranzhiweb.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velrora.ranzhiweb.activities.MainActivity;

public class AppChromeClient extends WebChromeClient {

    /**
     * The page's pending file chooser callback; MainActivity answers it from the picker's result.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;

    private MainActivity activity;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.setProgressBar(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        activity.setTitle(title);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A newer request replaces any callback still pending. Returning true commits to answering
        // it, and the tests show a cancelled pick answered with null.
        uploadMessageAboveL = filePathCallback;
        openFileChooser(MainActivity.FILE_CHOOSER_RESULT_CODE);
        return true;
    }

    /**
     * Called instead of onShowFileChooser by WebViews older than Android 5.0.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        activity.setUploadMessage(uploadMsg);
        openFileChooser(MainActivity.FILECHOOSER_RESULTCODE);
    }

    private void openFileChooser(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, and CATEGORY_OPENABLE keeps the picker to items that can be
        // opened as a stream.
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Allows this origin without retaining the choice, so the grant is not remembered for
            // later prompts.
            callback.invoke(origin, true, false);
        } else {
            // MainActivity answers the page once the user has answered the permission request.
            activity.geolocationOrigin = origin;
            activity.geolocationCallback = callback;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.REQUEST_FINE_LOCATION);
        }
    }
}
