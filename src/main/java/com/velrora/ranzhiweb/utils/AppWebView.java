package com.velrora.ranzhiweb.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the main screen's layout.
 */
public class AppWebView extends WebView {

    /**
     * This two-argument constructor lets the layout inflater create the view from XML.
     */
    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
