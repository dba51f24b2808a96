package com.tools.netgel.netx;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at startUrl, which the help and privacy-policy items set before the URL check.
 */
public class WebActivity extends BaseFragmentActivity
{
    public static String startUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links keep opening inside this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(startUrl);
    }
}
