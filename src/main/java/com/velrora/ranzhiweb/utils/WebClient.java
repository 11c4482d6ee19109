/*
 * Keeps navigation on the saved entry's host, sends other links to outside apps, and reports page
 * start, finish and load errors to MainActivity. After each finished page it reads the page's
 * theme-color meta tag through JavaScript. If the result parses as a colour, it becomes the
 * activity's accent colour. setEntry must have been called with an entry holding an address before
 * the first link is checked.
 */
package com.velrora.ranzhiweb.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.activities.MainActivity;

public class WebClient extends WebViewClient {

    /**
     * Evaluates to the meta tag's content attribute, or to null when the page has no such tag.
     */
    private final static String THEME_COLOR_SCRIPT = "(function(){var m=document.querySelector('meta[name=\"theme-color\"]');return m?m.content:null;})()";

    private MainActivity activity;
    private WebEntry entry;

    public WebClient(MainActivity activity) {
        this.activity = activity;
    }

    public void setEntry(WebEntry entry) {
        this.entry = entry;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links on the saved entry's site stay in the web view; any other goes to another app.
        if (entry.getAddress().getHost().equals(Uri.parse(url).getHost())) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app can handle the link, yet the click is still consumed, so the web view does
            // not load it either.
            Toast.makeText(activity, activity.getString(R.string.text_no_application_to_open_url), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // An earlier error panel is hidden as soon as the next load begins.
        activity.hideMessage();
        activity.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.onPageFinished();

        // The page's theme colour, as a JSON string, becomes the accent colour.
        view.evaluateJavascript(THEME_COLOR_SCRIPT, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // evaluateJavascript hands back JSON, so "#3F51B5" arrives wrapped in quotes
                    // that are stripped first. A page without the tag yields the literal null,
                    // which parseColor rejects, and the accent stays as it was.
                    activity.setAccentColor(Color.parseColor(value.replace("\"", "")));
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    // No theme colour, or not a colour.
                }
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only the description reaches the screen, as the text of the error panel.
        activity.showErrorMessage(description);
    }
}
