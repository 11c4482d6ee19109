/*
 * Robolectric tests that drive MainActivity through the clients it installs on its web view:
 * WebClient, AppChromeClient and the download listener, all reached through the web view's shadow.
 * Each test starts with an entry for SITE saved in preferences, so the activity loads it without
 * asking for one. The callbacks are called by hand in place of the WebView. The tests then check
 * what the activity shows and starts: navigation icon and progress, toolbar title and colour,
 * error panel, menu actions, back handling, toolbar dragging, file picking, and the location and
 * storage permissions.
 */
package com.velrora.ranzhiweb.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.utils.AppChromeClient;
import com.velrora.ranzhiweb.utils.WebEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final static String SITE = "http://127.0.0.1/office/";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private Toolbar toolbar;

    @Before
    public void startWithSavedEntry() {
        ((App) RuntimeEnvironment.getApplication()).saveEntry(new WebEntry(SITE, "4.2"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        toolbar = activity.findViewById(R.id.toolbar);
    }

    private int navigationIcon() {
        // Returns 0 for no icon, otherwise the drawable resource the icon was created from, so it
        // can be compared with R.drawable ids.
        return toolbar.getNavigationIcon() == null ? 0 : shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId();
    }

    private void touch(int action, float y) {
        // x stays fixed at 10; only y changes between the events of a drag.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        // Idles 300 ms of looper time, so work posted by the touch handling has run before the
        // next assertion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void pageCallbacksDriveProgressTitleAccentAndErrorPanel() {
        assertEquals(SITE, web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        WebChromeClient chrome = web.getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.progressBar);

        // While a page loads, the navigation icon is a close icon and the progress bar is
        // indeterminate.
        client.onPageStarted(webView, SITE, null);
        assertEquals(R.drawable.mdi_close, navigationIcon());
        assertTrue(progress.isIndeterminate());
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        client.onPageFinished(webView, SITE);
        // A finished page with no history removes the icon and fills the bar; with history the
        // icon becomes a left arrow.
        assertEquals(0, navigationIcon());
        assertEquals(100, progress.getProgress());
        web.setCanGoBack(true);
        client.onPageFinished(webView, SITE);
        assertEquals(R.drawable.mdi_left_arrow, navigationIcon());

        chrome.onReceivedTitle(webView, "Home - Web Office");
        // The title is cut at the dash, so only "Home" reaches the toolbar.
        assertEquals("Home", toolbar.getTitle().toString());
        // The literal null, which WebClient gets for a page with no theme-color tag, changes
        // nothing; the quoted colour then sets the toolbar background.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"#3F51B5\"");
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) toolbar.getBackground()).getColor());

        // A load error shows the panel with the WebView's description. Its refresh button reloads
        // once, and its back button goes back once.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", SITE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_message).getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) activity.findViewById(R.id.text_message)).getText().toString());
        activity.findViewById(R.id.button_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        activity.findViewById(R.id.button_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        // The next page start hides the panel again.
        client.onPageStarted(webView, SITE, null);
        assertEquals(View.GONE, activity.findViewById(R.id.container_message).getVisibility());
    }

    @Test
    public void linksOutsideTheSiteGoToAnotherApp() {
        WebViewClient client = web.getWebViewClient();
        // A link on SITE's host stays in the web view, and no intent starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/office/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A link on another host is consumed, and an ACTION_VIEW intent carries its URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/doc"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/doc", intent.getDataString());
    }

    @Test
    public void menuActions() {
        Menu menu = toolbar.getMenu();
        ShadowActivity shadow = shadowOf(activity);

        // Each menu item is fired in turn, and its effect is read from the shadows before the next
        // one fires.
        menu.performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(1, web.getReloadInvocations());
        menu.performIdentifierAction(R.id.action_open_in_browser, 0);
        // Open in browser and copy URL both act on SITE, the URL loaded at setup.
        assertEquals(SITE, shadow.getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.action_copy_url, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SITE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu.performIdentifierAction(R.id.action_change_entry, 0);
        assertEquals(EntryActivity.REQUEST_CODE, shadow.getNextStartedActivityForResult().requestCode);
        menu.performIdentifierAction(R.id.action_share, 0);
        // Share starts a chooser; the shared text sits inside the intent carried under
        // EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE, share.getStringExtra(Intent.EXTRA_TEXT));

        // A different page is loaded first, so the later check shows that clearing loads SITE
        // again rather than this page.
        webView.loadUrl(SITE + "page");
        menu.performIdentifierAction(R.id.action_clear_cache, 0);
        assertTrue(web.wasClearCacheCalled());
        // Two seconds of looper time let whatever the clearing posts run, including the reload and
        // the toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(SITE, web.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.text_data_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackOrStopsThenHintsAndLeavesAndDragsMoveTheToolbar() {
        web.setCanGoBack(true);
        // With history, the back key goes back and is reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        web.getWebViewClient().onPageFinished(webView, SITE);
        ImageButton navigation = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) navigation = (ImageButton) toolbar.getChildAt(i);
        }
        // After a finished page with history, the navigation button is the back arrow and goes
        // back once more.
        navigation.performClick();
        assertEquals(2, web.getGoBackInvocations());
        web.getWebViewClient().onPageStarted(webView, SITE, null);
        // During a load the same button shows the close icon, and clicking it does not go back.
        navigation.performClick();
        assertEquals(2, web.getGoBackInvocations());

        web.setCanGoBack(false);
        // With no history, the first full press and release only shows the double-press hint
        // toast.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.text_press_double_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The second press, following straight after, finishes the activity.
        assertTrue(activity.isFinishing());

        // The measured height is the unit for the drag distances below.
        int height = toolbar.getMeasuredHeight();
        assertTrue(height > 0);
        touch(MotionEvent.ACTION_DOWN, 300);
        // A drag up of three toolbar heights hides the toolbar by only its height. With a 56-pixel
        // toolbar the finger moves 168 pixels, yet the translation stops at -56.
        touch(MotionEvent.ACTION_MOVE, 300 - 3 * height);
        assertEquals(-height, toolbar.getTranslationY(), 0.5);
        // Dragging back down restores the toolbar and moves the web view down by the same height.
        touch(MotionEvent.ACTION_MOVE, 300 + 3 * height);
        assertEquals(0, toolbar.getTranslationY(), 0.5);
        assertEquals(height, webView.getTranslationY(), 0.5);
    }

    @Test
    public void uploadHandsPickedFilesOrNullToThePage() {
        final List<Object> received = new ArrayList<>();
        // Collects, in order, each answer the page would get, nulls included.
        ValueCallback<Uri[]> files = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        };
        AppChromeClient chrome = (AppChromeClient) web.getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/file/7");

        chrome.onShowFileChooser(webView, files, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The newer chooser uses FILE_CHOOSER_RESULT_CODE, and a picked Uri arrives as a
        // one-element array.
        assertEquals(MainActivity.FILE_CHOOSER_RESULT_CODE, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) received.get(0));
        chrome.onShowFileChooser(webView, files, null);
        // A second request that is cancelled is answered with null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));

        // The older WebView's chooser: a content Uri with no local file reaches the page as is.
        chrome.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                received.add(value);
            }
        }, "*/*", "");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // The older chooser uses FILECHOOSER_RESULTCODE and receives a single Uri rather than an
        // array.
        assertEquals(MainActivity.FILECHOOSER_RESULTCODE, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(2));
    }

    @Test
    public void locationRequestGetsTheUsersAnswer() {
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        WebChromeClient chrome = web.getWebChromeClient();
        // Without the permission, the prompt starts a request under REQUEST_FINE_LOCATION and
        // leaves the page unanswered for now.
        chrome.onGeolocationPermissionsShowPrompt(SITE, callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_FINE_LOCATION, request.requestCode);
        assertTrue(answers.isEmpty());
        // A granted result answers the parked callback with allow set.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is held, the page is answered at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(SITE, callback);
        // Two allows: one from the permission result and one given immediately.
        assertEquals(Arrays.asList(true, true), answers);
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesTheFile() {
        // The content-disposition header names the file, and that name becomes the request's
        // title.
        web.getDownloadListener().onDownloadStart(SITE + "files/report", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 11 is WebDownloadListener.REQUEST_STORAGE; nothing is enqueued until the permission is
        // granted.
        assertEquals(11, request.requestCode);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The grant result starts the download that was kept waiting.
        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request enqueued = shadowOf(downloads).getRequest(0);
        // The enqueued request keeps the URL, the guessed file name and the MIME type the page
        // offered.
        assertEquals(Uri.parse(SITE + "files/report"), shadowOf(enqueued).getUri());
        assertEquals("report.pdf", shadowOf(enqueued).getTitle().toString());
        assertEquals("application/pdf", shadowOf(enqueued).getMimeType().toString());
    }
}
