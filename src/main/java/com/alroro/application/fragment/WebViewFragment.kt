/*
 * Shows a web page in a WebView that WebViewHelper prepares with the session key from the
 * application's config store, then turns on pinch zoom and turns off multiple windows. A page is
 * loaded only when the arguments hold PARAM_URL; that URL is percent-encoded and passed as a query
 * parameter to a viewer page. The screen title is set on every resume from PARAM_TITLE, or the app
 * name if it is absent.
 */
package com.alroro.application.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.util.WebViewHelper
import java.net.URLEncoder
import kotlin.text.Charsets

class WebViewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val progress = view.findViewById<ProgressBar>(R.id.fragment_webView_progress)
        val webView = view.findViewById<WebView>(R.id.fragment_webView_webView)
        // The settings below run after the helper's setup, so they win if the helper sets the same
        // options; the host activity's application must be a KmApplication or the cast throws.
        WebViewHelper.setUpWebView(activity!!, (activity!!.application as KmApplication).configStore.sessionKey, webView, progress)
        webView.settings.setSupportMultipleWindows(false)
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        // Built-in controls give pinch zoom, and hiding their display keeps the on-screen zoom
        // buttons off.
        webView.settings.displayZoomControls = false

        if (arguments != null && arguments!!.containsKey(PARAM_URL)) {
            // Show the document through the embedded Google Drive viewer
            webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + URLEncoder.encode(arguments!!.getString(PARAM_URL), Charsets.UTF_8.name()))
        }
    }

    override fun onResume() {
        super.onResume()

        // Done in onResume so the title comes back when this fragment returns from the back stack.
        var title = getString(R.string.app_name)
        if (arguments != null && arguments!!.containsKey(PARAM_TITLE)) {
            title = arguments!!.getString(PARAM_TITLE)!!
        }
        activity!!.title = title
    }

    companion object {
        const val PARAM_URL = "url"
        const val PARAM_TITLE = "title"
    }
}
