/*
 * Sets up a WebView to show a social feed page. It sets a session cookie for the site, turns on
 * JavaScript and DOM storage without caching, and attaches a client that routes links. Post-scheme
 * links open through an ACTION_VIEW intent. GET requests under the base path load in the same
 * WebView, and any other link gets default handling. An optional progress bar stays visible until
 * loading reaches 100.
 */
package com.alroro.application.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

object WebViewHelper {

    private class SocialFeedWebViewClient(private val context: Context, private val webView: WebView) : WebViewClient() {
        private val mBaseUri: Uri
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url

            // Post links are handed to whatever handles their scheme
            if (uri.scheme == "dgms.post" || uri.scheme == "khanan-mitra.post") {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = uri
                context.startActivity(i)
                return true
            } else if (request.method.equals("GET", ignoreCase = true) && uri.path != null && uri.path!!.startsWith(mBaseUri.path!!)) {
                // If this is a page under the social feed path, loads it in the WebView
                webView.loadUrl(request.url.toString())
                // Returning true after loadUrl stops the WebView from also handling the original
                // request.
                return true
            }
            // Else, leaves it to its own devices
            return false
        }

        init {
            // Only this URI's path, "/social", is compared. For example, a path of "/social/feed"
            // stays in the WebView.
            mBaseUri = Uri.parse("https://app.minesocial.example/social")
        }
    }

    private class SocialFeedWebChromeClient(private val progressBar: ProgressBar) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // For example, progress 40 shows the bar and 100 hides it.
            progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
        }
    }

    /**
     * A null session key still sets a Session cookie with the value noSession, which replaces any
     * earlier Session cookie on path /.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setUpWebView(context: Context, sessionKey: String?, webView: WebView, progressBar: ProgressBar?) {
        // Sets the session cookie for the site
        CookieManager.getInstance().setCookie(
                "https://app.minesocial.example",
                if (sessionKey != null) "Session=$sessionKey; Path=/" else "Session=noSession; Path=/"
        )

        // Sets up the WebView
        val settings = webView.settings
        settings.javaScriptEnabled = true // Enables Javascript support
        settings.domStorageEnabled = true
        // Pages always come from the network and never from the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.loadWithOverviewMode = true
        // With the wide viewport and overview mode, the page follows its viewport meta tag and is
        // zoomed out to fit its width.
        settings.useWideViewPort = true

        // Disables zoom
        settings.setSupportZoom(false)

        webView.webViewClient = SocialFeedWebViewClient(context, webView)
        if (progressBar != null)
            // Without a progress bar, no chrome client is set, so load progress is not tracked.
            webView.webChromeClient = SocialFeedWebChromeClient(progressBar)
        webView.isHorizontalScrollBarEnabled = true
        webView.isVerticalScrollBarEnabled = true
        // Force GPU render with hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setPadding(0, 0, 0, 0)
    }
}
