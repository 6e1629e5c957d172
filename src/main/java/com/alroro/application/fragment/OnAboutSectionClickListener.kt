/*
 * Declares a callback that reports a clicked item's position.
 */
package com.alroro.application.fragment

interface OnAboutSectionClickListener {
    fun onItemClicked(position: Int)
}
