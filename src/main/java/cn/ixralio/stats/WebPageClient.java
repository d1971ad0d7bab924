/*
 * Keeps the WebView on its loaded page by refusing every navigation request, and tells the host
 * through its callback each time a page load finishes.
 */
package cn.ixralio.stats;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ixralio.stats.MainActivity.PageDoneCallback;

class WebPageClient extends WebViewClient {
    private final MainActivity host; private final PageDoneCallback onDone;
    WebPageClient(MainActivity host, PageDoneCallback onDone) { this.host = host; this.onDone = onDone; }
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Block every navigation away from the loaded page.
        return true;
    }
    @Override public void onPageFinished(WebView view, String url) {
        // Runs on every finished load and does not check the URL.
        onDone.done();
    }
}
