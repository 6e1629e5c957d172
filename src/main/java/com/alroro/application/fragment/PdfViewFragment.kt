/*
 * Renders every page of a local PDF to a bitmap on a background task. When rendering is done, it
 * hides the progress view and stacks one ImageView per page in the pages layout. onViewCreated
 * initialises the PDFBox resource loader before starting the render. onResume sets the activity
 * title from PARAM_TITLE and falls back to the app name.
 */
package com.alroro.application.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.alroro.application.R
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.IOException

/**
 * Shows the pages of a saved PDF, given as a file:// URI under PARAM_URL, one under the other.
 */
class PdfViewFragment : Fragment() {
    private lateinit var mView_progress: View
    private lateinit var mView_pages: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView_progress = view.findViewById(R.id.fragment_pdfView_progress)
        mView_pages = view.findViewById(R.id.fragment_pdfView_pages)

        // PDFBox needs its resource loader initialised with a context before any document is
        // loaded.
        PDFBoxResourceLoader.init(activity!!.applicationContext)
        // Only the path part of the URI is used, so PARAM_URL must be a file URI; a missing
        // argument or path throws here.
        RenderTask(File(Uri.parse(arguments!!.getString(PARAM_URL)).path!!)).execute()
    }

    override fun onResume() {
        super.onResume()
        activity!!.title = arguments?.getString(PARAM_TITLE) ?: getString(R.string.app_name)
    }

    @SuppressLint("StaticFieldLeak")
    private inner class RenderTask(private val file: File) : AsyncTask<Void, Void, List<Bitmap>?>() {
        /**
         * Renders each page at scale 1 in RGB, and use closes the document afterwards. All page
         * bitmaps stay in memory together. An IOException while loading or rendering gives null.
         */
        override fun doInBackground(vararg params: Void?): List<Bitmap>? = try {
            PDDocument.load(file).use { document ->
                val renderer = PDFRenderer(document)
                (0 until document.numberOfPages).map { renderer.renderImage(it, 1f, ImageType.RGB) }
            }
        } catch (e: IOException) {
            null
        }

        override fun onPostExecute(pages: List<Bitmap>?) {
            super.onPostExecute(pages)
            mView_progress.visibility = View.GONE
            // The toast is shown only while the fragment is still attached to an activity; the
            // page list stays empty.
            if (pages == null) {
                activity?.let { Toast.makeText(it, R.string.fragment_pdfView_error_load, Toast.LENGTH_SHORT).show() }
                return
            }
            for (page in pages) {
                // adjustViewBounds makes the view's height follow the bitmap's aspect ratio when
                // the page is resized to fit the layout.
                val imageView = ImageView(mView_pages.context)
                imageView.adjustViewBounds = true
                imageView.setImageBitmap(page)
                mView_pages.addView(imageView)
            }
        }
    }

    companion object {
        const val PARAM_URL = "url"
        const val PARAM_TITLE = "title"
    }
}
