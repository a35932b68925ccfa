package com.dralatec.traceback;

import android.webkit.WebViewClient;

/**
 * Marks a WebViewClient that wraps another, so that no WebView is wrapped twice.
 */
public interface WebViewClientWrapper {
    WebViewClient getWrappedWebViewClient();
}
