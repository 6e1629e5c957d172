/*
 * Renders the HTML string passed under PARAM_CONTENT as styled text in one TextView.
 */
package com.alroro.application.fragment.about

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alroro.application.R

@SuppressLint("ValidFragment")
class AboutItemFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument must be present and a non-null String: missing arguments fail on the !!,
        // and a null or non-String value fails the cast, in both cases with an exception.
        view.findViewById<TextView>(R.id.fragment_aboutItem_title).text = Html.fromHtml(arguments!!.get(PARAM_CONTENT) as String)
    }

    companion object {
        const val PARAM_CONTENT = "content"
    }
}
