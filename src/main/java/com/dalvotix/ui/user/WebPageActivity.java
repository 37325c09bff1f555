/*
 * Sets the screen title from the "title" extra, then shows a WebView that loads the "url" extra;
 * the chat test opens it from a notification with a web target.
 */
package com.dalvotix.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page "url" under the title "title".
 */
public class WebPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
