/*
 * Holds one about-section row. bind stores the position and fills in the text and image, and a
 * click anywhere on the container sends that stored position to the listener.
 */
package com.alroro.application.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.R

class AboutSectionVH(itemView: View, private val clickListener: OnAboutSectionClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    private val mView_container: View = itemView.findViewById(R.id.item_about_section_container)
    private val mView_text: TextView = itemView.findViewById(R.id.item_about_section_text)
    private val mView_image: ImageView = itemView.findViewById(R.id.item_about_section_image)

    /**
     * Kept from the last bind so onClick can report it; a recycled holder reports the position of
     * the item it was last bound to.
     */
    private var mIndex = 0

    init {
        mView_container.isClickable = true
        mView_container.isFocusable = true

        mView_container.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        clickListener.onItemClicked(mIndex)
    }

    internal fun bind(position: Int, item: AboutSection) {
        mIndex = position
        mView_text.text = item.text
        mView_image.setImageResource(item.image)
    }
}
