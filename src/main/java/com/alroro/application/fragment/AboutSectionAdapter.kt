/*
 * Feeds a fixed array of AboutSection items to a RecyclerView. Each row is inflated from
 * item_about_section into a holder that shares the one click listener, and binding passes the row
 * position, so a click reports an index into that same array.
 */
package com.alroro.application.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.R

class AboutSectionAdapter(private val context: Context,
                          private val items: Array<AboutSection>,
                          private val clickListener: OnAboutSectionClickListener) : RecyclerView.Adapter<AboutSectionVH>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AboutSectionVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_about_section, parent, false)
        return AboutSectionVH(view, clickListener)
    }

    override fun onBindViewHolder(holder: AboutSectionVH, position: Int) {
        holder.bind(position, items[position])
    }

}
