/*
 * Shows a social feed page in a WebView that WebViewHelper configures with the stored session key
 * and a progress bar. The hardware back key is caught on the WebView and turned into a Handler
 * message. Handling that message walks back through WebView history until the feed start page,
 * where it finishes the hosting activity. The WebView is paused and resumed along with the
 * fragment.
 */
package com.alroro.application.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.util.WebViewHelper

class SocialFeedFragment : Fragment() {
    private lateinit var mView_progress: ProgressBar
    private lateinit var mView_webView: WebView

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(message: Message) {
            when(message.what) {
                1 -> webViewGoBack()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_social_feed, container, false)

        mView_progress = view.findViewById(R.id.fragment_socialFeed_progress)
        mView_webView = view.findViewById(R.id.fragment_socialFeed_webView)

        // recover saved state if present
        if(savedInstanceState != null) {
            // Restores the WebView's back/forward list and page state from the saved bundle before
            // the WebView is set up.
            mView_webView.restoreState(savedInstanceState)
        }

        val application = activity!!.application as KmApplication
        WebViewHelper.setUpWebView(activity!!, application.configStore.sessionKey, mView_webView, mView_progress)

        // get hardware back button event
        mView_webView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Consumes the back key here so the activity does not handle it. The actual
                // navigation is done in webViewGoBack, once a press, on key-down.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event?.action == KeyEvent.ACTION_DOWN) mHandler.sendEmptyMessage(1)
                    return true
                }
                return false
            }
        })

        // The feed page is loaded on every view creation, including after a restore, and the
        // back/forward list is then cleared.
        mView_webView.loadUrl("https://app.minerhelper.example/post")
        mView_webView.clearHistory()

        return view
    }

    override fun onResume() {
        super.onResume()

        activity!!.setTitle(getString(R.string.app_name))

        mView_webView.onResume()
    }

    override fun onPause() {
        super.onPause()

        mView_webView.onPause()
    }

    /**
     * Compares the exact current URL with the feed start page. Any other page, such as one opened
     * from a feed link, goes back one step; on the start page itself the activity is finished.
     */
    private fun webViewGoBack() {
        if(mView_webView.getUrl() != "https://app.minerhelper.example/post") {
            mView_webView.goBack()
        } else {
            activity!!.finish()
        }
    }
}
