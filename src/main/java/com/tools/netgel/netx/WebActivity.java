package com.tools.netgel.netx;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page whose URL the URL check passes in the "url" extra. The help and privacy-policy
 * items set startUrl before the check and give the check that URL.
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
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
