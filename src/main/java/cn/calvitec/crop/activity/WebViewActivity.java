/*
 * Displays one page in a WebView built in code that fills the screen. The title and address are
 * read from the starting intent before the page loads.
 */
package cn.calvitec.crop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page HELP_URI under the title HELP_TITLE, both from the starting intent.
 */
public class WebViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("HELP_TITLE"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("HELP_URI"));
    }
}
