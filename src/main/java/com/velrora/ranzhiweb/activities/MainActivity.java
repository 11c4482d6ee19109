/*
 * Shows the web app in a WebView whose address comes from the application's saved entry. onCreate
 * sets up the message panel, the toolbar menu and the WebView, then checkEntry either opens
 * EntryActivity when no entry is saved or loads the entry's address. Returning from EntryActivity
 * repeats that check. The web client, chrome client and download listener are built with this
 * activity, and its public methods for page start and finish, title, accent color, messages and
 * progress update the UI. Drag gestures slide the toolbar in and out. File chooser results go to
 * uploadMessage or to the chrome client's uploadMessageAboveL, and permission results answer a
 * geolocation prompt or start a pending download.
 */
package com.velrora.ranzhiweb.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.utils.AppChromeClient;
import com.velrora.ranzhiweb.utils.AppWebView;
import com.velrora.ranzhiweb.utils.FileHelper;
import com.velrora.ranzhiweb.utils.WebClient;
import com.velrora.ranzhiweb.utils.WebDownloadListener;
import com.velrora.ranzhiweb.utils.WebEntry;

import java.io.File;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the single-Uri file chooser path, which is answered through uploadMessage.
     */
    public final static int FILECHOOSER_RESULTCODE = 1102;
    /**
     * Pending single-Uri upload callback; it is set through setUploadMessage and cleared after one
     * value is delivered.
     */
    private ValueCallback<Uri> uploadMessage;
    public void setUploadMessage(ValueCallback<Uri> m) {
        uploadMessage = m;
    }

    /**
     * Request code whose result goes to the chrome client's multi-Uri callback when that is set,
     * and to uploadMessage otherwise.
     */
    public final static int FILE_CHOOSER_RESULT_CODE = 10000;

    /**
     * Permission request code for location; its result is passed to geolocationCallback together
     * with geolocationOrigin.
     */
    public final static int REQUEST_FINE_LOCATION = 1;

    /**
     * Origin and callback of a pending geolocation prompt; they are public and set from outside
     * this class before the permission result arrives.
     */
    public String geolocationOrigin;
    public GeolocationPermissions.Callback geolocationCallback;

    private App app;
    private int toolbarAnimateDuration = 200;
    private Interpolator toolbarAniamteInterpolator = new DecelerateInterpolator();
    private Interpolator progressAnimateInterpolator = new LinearInterpolator();

    private WebClient webClient;
    private AppChromeClient chromeClient;
    private WebDownloadListener downloadListener;
    private AppWebView webView;

    private ProgressBar progressBar;
    /**
     * Value passed to setProgressBar to fill the bar and fade it out instead of showing a partial
     * value.
     */
    public final static int PROGRESS_HIDE = 100;

    private ClipboardManager clipboard;
    private Toolbar toolbar;

    private RelativeLayout messageContainer;
    private TextView messageTitle;
    private TextView messageContent;
    private Button refreshButton;
    private Button backButton;

    /**
     * True between onPageStarted and onPageFinished; it decides whether the navigation icon stops
     * loading or goes back.
     */
    private boolean isLoading = false;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero means there has
     * been none yet.
     */
    private long lastPressBack = 0;

    // for chechk directions for show or hide the toolbar
    private View.OnTouchListener onTouchWebView = new View.OnTouchListener() {
        // Y position at the last ACTION_DOWN; each move measures its drag from this start point.
        private float startEventY;

        @Override
        public boolean onTouch(View sender, MotionEvent event) {
            // Masking drops the pointer index bits, so multi-touch actions still match the plain
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startEventY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A positive delta means the finger moved down; with a 56 px toolbar, dragging
                    // down more than 112 px at the page top shows it, and dragging up more than
                    // 112 px anywhere hides it.
                    float delta = event.getY() - startEventY;

                    // Show the toolbar only after a downward drag of more than twice its height
                    // while the page is at its top; hide it after an upward drag of the same length.
                    if (delta > toolbar.getMeasuredHeight() * 2 && webView.getScrollY() < 1) {
                        showToolbar();
                    } else if (delta < 0 && delta < -toolbar.getMeasuredHeight() * 2) {
                        hideToolbar();
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so the WebView still scrolls and
            // receives taps.
            return false;
        }
    };

    /**
     * Handles the toolbar menu; each handled item returns true, and unknown ids return false so
     * default handling applies.
     */
    private Toolbar.OnMenuItemClickListener onMenuClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            Intent intent;

            switch (menuItem.getItemId()) {
                case R.id.action_refresh:
                    webView.reload();
                    hideToolbar();
                    return true;

                case R.id.action_open_in_browser:
                    try {
                        // Opens the current page in another app; if no app can handle the view
                        // intent, a toast is shown instead.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.text_no_application_to_open_url), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    return true;

                case R.id.action_copy_url:
                    // The clipboard service is fetched on the first copy and reused afterwards.
                    if (clipboard == null) {
                        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    }

                    ClipData clip = ClipData.newPlainText(getString(R.string.text_copied), webView.getUrl());

                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
                    hideToolbar();
                    return true;

                case R.id.action_change_entry:
                    openEntryActivity();
                    return true;

                case R.id.action_share:
                    String url = webView.getUrl();
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(intent, getString(R.string.text_choose_app_to_share)));
                    hideToolbar();
                    return true;

                case R.id.action_clear_cache:
                    clearAllData();
                    Toast.makeText(getApplicationContext(), getString(R.string.text_data_clearing), Toast.LENGTH_LONG).show();
                    // The saved entry is reloaded two seconds after clearing, and a second toast
                    // confirms it when that runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadWeb(app.getEntry());
                            Toast.makeText(getApplicationContext(), getString(R.string.text_data_cleared), Toast.LENGTH_SHORT).show();
                        }
                    }, 2000);
                    return true;
            }

            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplicationContext();

        setContentView(R.layout.activity_main);

        // The views are set up before checkEntry because loading needs webView and webClient in
        // place.
        setupMessage();
        setupMenu();
        setupWebView();

        checkEntry();
    }

    /**
     * Finds the error panel views; refresh reloads the page, and back goes back and hides itself
     * once no history is left.
     */
    private void setupMessage() {
        messageContainer = findViewById(R.id.container_message);

        messageTitle = findViewById(R.id.text_title);
        messageContent = findViewById(R.id.text_message);

        refreshButton = findViewById(R.id.button_refresh);
        backButton = findViewById(R.id.button_back);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View owner) {
                webView.reload();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View owner) {
                webGoBack();
                backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the overlay panel with the given texts; the back button appears only when the WebView
     * has history.
     */
    public void showMessage(String title, String message) {
        messageTitle.setText(title);
        messageContent.setText(message);

        backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);

        messageContainer.setVisibility(View.VISIBLE);
    }

    public void showErrorMessage(String content) {
        showMessage(getString(R.string.text_has_error), content);
    }

    public void hideMessage() {
        messageContainer.setVisibility(View.GONE);
    }

    // @param process int 0 ~ 100, 100 to fade out the loading bar
    public void setProgressBar(int process) {
        // The bar is looked up and tinted light gray on first use only; API 21 and above use tint
        // lists, and older versions use colour filters on the drawables.
        if (progressBar == null) {
            progressBar = findViewById(R.id.progressBar);

            if (Build.VERSION.SDK_INT >= 21) {
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.LTGRAY));            // set progress bar color
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.LTGRAY));    // set indeterminate color too
            } else {
                progressBar.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
        }
        // Cancel a pending fade and restore alpha each call because a previous PROGRESS_HIDE fades
        // the bar to 0.
        progressBar.animate().cancel();
        progressBar.setAlpha(0.7f);

        // progress begin!
        progressBar.setIndeterminate(false);

        // PROGRESS_HIDE shows a full bar, then fades its alpha to 0 over 300 ms after a 500 ms
        // delay; any later call cancels that fade.
        if (process == PROGRESS_HIDE) {
            if (Build.VERSION.SDK_INT >= 24) {
                progressBar.setProgress(100, true);
            } else {
                progressBar.setProgress(100);
            }
            progressBar.animate()
                    .alpha(0)
                    .setInterpolator(progressAnimateInterpolator)
                    .setDuration(300)
                    .setStartDelay(500)
                    .start();
        } else {
            // Zero shows an indeterminate bar, which is the value onPageStarted passes.
            if (process == 0) {
                progressBar.setIndeterminate(true);
            }

            // Animated setProgress exists only from API 24.
            if (Build.VERSION.SDK_INT >= 24) {
                progressBar.setProgress(process, true);
            } else {
                progressBar.setProgress(process);
            }
        }
    }

    /**
     * Inflates the menu and hides the toolbar two seconds after setup; the navigation icon stops a
     * load in progress and otherwise goes back.
     */
    private void setupMenu() {
        // menu
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.menu_main);
        }

        toolbar.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideToolbar();
            }
        }, 2000);

        toolbar.setOnMenuItemClickListener(onMenuClick);

        toolbar.setTitle(getString(R.string.app_name));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoading) {
                    webView.stopLoading();
                } else {
                    webView.goBack();
                }
            }
        });


    }

    /**
     * Stops any current load before going back; when there is no history it does nothing and
     * returns false, so callers can fall back.
     */
    public boolean webGoBack() {
        if (webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the page as loading, switches the navigation icon to close so a tap stops the load,
     * and shows the indeterminate bar.
     */
    public void onPageStarted() {
        isLoading = true;
        toolbar.setNavigationIcon(R.drawable.mdi_close);

        setProgressBar(0);
    }

    /**
     * Ends loading; the navigation icon becomes a back arrow when history exists and is removed
     * otherwise.
     */
    public void onPageFinished() {
        isLoading = false;

        if (webView.canGoBack()) {
            toolbar.setNavigationIcon(R.drawable.mdi_left_arrow);
        } else {
            toolbar.setNavigationIcon(null);
        }

        setProgressBar(PROGRESS_HIDE);
    }

    /**
     * Cuts the page title at the last " - ", or at the last "-" if there is none; a cut at index 0
     * is skipped and an empty title becomes the app name. For example, "Inbox - Site" gives
     * "Inbox", "a-b-c" gives "a-b", and "-x" stays "-x".
     */
    @Override
    public void setTitle(CharSequence title) {
        // drop the suffix after the last dash

        String saveTitle = title != null ? title.toString() : null;
        if (!TextUtils.isEmpty(saveTitle)) {
            int sp = saveTitle.lastIndexOf(" - ");
            if (sp < 0) {
                sp = saveTitle.lastIndexOf("-");
            }

            if (sp > 0) {
                saveTitle = saveTitle.substring(0, sp);
            }
        } else {
            saveTitle = getString(R.string.app_name);
        }

        super.setTitle(saveTitle);

        toolbar.setTitle(saveTitle);
    }

    /**
     * Paints the toolbar with the colour and, on API 21 and above, the status bar too, which needs
     * system bar backgrounds drawn and the translucent status cleared; a missing setStatusBarColor
     * is caught and ignored.
     */
    public void setAccentColor(int color) {
        toolbar.setBackgroundColor(color);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            try {
                window.setStatusBarColor(color);
            } catch (NoSuchMethodError n) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With no saved entry the entry screen opens and nothing loads; otherwise the web client
     * receives the entry before its address is loaded.
     */
    private void checkEntry() {
        WebEntry entry = app.getEntry();
        if (entry == null) {
            app.openEntryActivity(this);
        } else {
            webClient.setEntry(entry);
            loadWeb(entry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode){
            // Whatever the entry screen returned, the saved entry is checked again, so cancelling
            // with none saved opens the entry screen again.
            case EntryActivity.REQUEST_CODE:
                checkEntry();
                break;

            // Single-Uri chooser: a cancelled or empty result delivers null, and a content Uri
            // becomes a file Uri when FileHelper finds a path, otherwise it is passed unchanged.
            case FILECHOOSER_RESULTCODE:
                if (null == uploadMessage)
                    return;
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                    if (result != null){
                        if (result.getScheme().equals("content")) {
                            String path = FileHelper.getPath(this, result);
                            if (path != null) {
                                result = Uri.fromFile(new File(path));
                            }
                        }
                    }
                }
                // The callback is cleared after delivery, so it is not answered twice here.
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
                break;

            case FILE_CHOOSER_RESULT_CODE:
                // The chrome client's multi-Uri callback takes priority; cResult is used only for
                // the single-Uri fallback.
                if (uploadMessage == null && chromeClient.uploadMessageAboveL == null) return;
                Uri cResult = intent == null || resultCode != RESULT_OK ? null : intent.getData();

                if (chromeClient.uploadMessageAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(cResult);
                    uploadMessage = null;
                }
                break;
        }
    }

    /**
     * Connects the clients and the download listener, each built with this activity, and enables
     * JavaScript, database, DOM storage, script-opened windows and geolocation; the geolocation
     * database is kept in a private app directory.
     */
    private void setupWebView() {
        webClient = new WebClient(this);
        chromeClient = new AppChromeClient(this);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);

        downloadListener = new WebDownloadListener(this);
        webView.setDownloadListener(downloadListener);

        webView.setOnTouchListener(onTouchWebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Turn on database storage
        webSettings.setDatabaseEnabled(true);

        // Enable geolocation
        webSettings.setGeolocationEnabled(true);
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setDomStorageEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

    }

    /**
     * Loads the entry's address, so the entry must have a non-null address.
     */
    private void loadWeb(WebEntry entry){
        loadWeb(entry.getAddress().toString());
    }

    private void loadWeb(String url){
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if (webGoBack()){
                    return true;
                }

                // Back press with no history: a first press, or one more than 1500 ms after the
                // last toast, only shows the toast, while a second press within 1500 ms goes to
                // the default back handling; presses at 10000 and 11000 ms give a delta of 1000,
                // so the second one goes through.
                long currentPressBack = new Date().getTime();
                long deltaPressBack = currentPressBack - lastPressBack;

                if (deltaPressBack > 1500){
                    lastPressBack = currentPressBack;

                    // Double click to exit.
                    Toast.makeText(this, getString(R.string.text_press_double_to_exit), Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Slides the toolbar into view and moves the WebView down by the toolbar's height so the page
     * starts below it.
     */
    private void showToolbar() {
        toolbar.clearAnimation();
        toolbar.animate()
                .translationY(0)
                .setDuration(toolbarAnimateDuration)
                .setInterpolator(toolbarAniamteInterpolator)
                .start();

        webView.clearAnimation();
        webView.animate()
                .translationY(toolbar.getMeasuredHeight())
                .setDuration(toolbarAnimateDuration)
                .setInterpolator(toolbarAniamteInterpolator)
                .start();
    }

    /**
     * Reverse of showToolbar: moves the toolbar up by its own height, out of view, and returns the
     * WebView to 0.
     */
    private void hideToolbar() {
        toolbar.clearAnimation();
        toolbar.animate()
                .translationY(-toolbar.getMeasuredHeight())
                .setDuration(toolbarAnimateDuration)
                .setInterpolator(toolbarAniamteInterpolator)
                .start();
        webView.clearAnimation();
        webView.animate()
                .translationY(0)
                .setDuration(toolbarAnimateDuration)
                .setInterpolator(toolbarAniamteInterpolator)
                .start();
    }

    private void openEntryActivity(){
        app.openEntryActivity(this);
    }

    /**
     * Uses the legacy CookieSyncManager flow: create the instance, remove all cookies, then sync
     * so the removal is written out.
     */
    @SuppressWarnings("deprecation")
    private void clearCookie(){
        CookieSyncManager.createInstance(this);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Clears the WebView cache including disk files, its back history and its form data, then all
     * cookies.
     */
    private void clearAllData(){
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();

        clearCookie();
    }
    /**
     * Multi-Uri result: on RESULT_OK, clip data gives one Uri per picked item, but a data string,
     * when present, replaces that array with its single Uri; a cancel delivers null, and the
     * callback is cleared afterwards.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || chromeClient.uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        chromeClient.uploadMessageAboveL.onReceiveValue(results);
        chromeClient.uploadMessageAboveL = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // The grant check guards against an empty result array; the stored geolocation
            // callback receives the outcome, and false means the choice is not retained.
            case REQUEST_FINE_LOCATION :
                // If request is cancelled, the result arrays are empty.
                boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (geolocationCallback != null) {
                    geolocationCallback.invoke(geolocationOrigin, allow, false);
                }
                break;

            // permission requested before a download
            case WebDownloadListener.REQUEST_STORAGE :
                // The pending download starts only when storage access is granted; a denial does
                // nothing further here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadListener.startDownload();
                }
        }
    }

}
