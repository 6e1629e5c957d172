/*
 * Shows a grid of seven library categories. Tapping one opens LibraryContentFragment, passing a
 * category string in its arguments, through MainActivity's back-stack helper. A tapped grid
 * position selects both the tile in mSections and the string in onItemClicked's when block, so
 * both lists must keep the same order.
 */
package com.alroro.application.fragment.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.R
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.AboutSection
import com.alroro.application.fragment.AboutSectionAdapter
import com.alroro.application.fragment.OnAboutSectionClickListener
import com.alroro.application.fragment.about.library.LibraryContentFragment

class LibraryFragment : Fragment(), OnAboutSectionClickListener {

    private lateinit var mSections: Array<AboutSection>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_about_library, container, false)

        // The order of this array defines the positions that onItemClicked maps to category
        // strings; reordering it without changing that mapping opens the wrong category.
        mSections = arrayOf(
            AboutSection(getString(R.string.fragment_about_library_actRuleRegulation), R.drawable.ic_library_rule),
            AboutSection(getString(R.string.fragment_about_library_circulars), R.drawable.ic_library_circulars),
            AboutSection(getString(R.string.fragment_about_library_forms), R.drawable.ic_library_forms),
            AboutSection(getString(R.string.fragment_about_library_sopAndCop), R.drawable.ic_library_sop),
            AboutSection(getString(R.string.fragment_about_library_doAndDont), R.drawable.ic_library_do_and_dont),
            AboutSection(getString(R.string.fragment_about_library_manuals), R.drawable.ic_library_manual),
            AboutSection(getString(R.string.fragment_about_library_bestPractices), R.drawable.ic_library_best_practices)
        )

        val list: RecyclerView = rootView.findViewById(R.id.fragment_about_list)
        val context = activity!!
        // The column count comes from a resource, so it can differ by screen configuration without
        // any code change.
        val columnCount = resources.getInteger(R.integer.about_grid_columns)
        list.layoutManager = GridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        list.adapter = AboutSectionAdapter(context, mSections, this)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        activity!!.setTitle(getString(R.string.fragment_about_library))
    }

    override fun onItemClicked(position: Int) {
        // A null activity gives a null callback, and then no fragment is shown. A host that is not
        // MainActivity makes this cast throw.
        val callback = activity as MainActivity?

        val bundle = Bundle()

        // These category strings go unchanged to LibraryContentFragment under PARAM_CATEGORY.
        // A position past 6 sends an empty bundle.
        when(position) {
            0 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "Act/Rule/Regulation")
            1 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "Circulars")
            2 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "Forms")
            3 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "SOP & COP")
            4 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "Do & Don\'t")
            5 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "Manuals")
            6 -> bundle.putString(LibraryContentFragment.PARAM_CATEGORY, "Best Practices")
        }

        val fragment = LibraryContentFragment()
        fragment.arguments = bundle
        // Every category uses the same tag, so content fragments are told apart only by their
        // arguments.
        callback?.showFragmentAddToBack(fragment, TAG_FRAGMENT)
    }

    companion object {
        /**
         * Evaluates to "LibraryFragment_Fragment".
         */
        private val TAG_FRAGMENT = LibraryFragment::class.java.simpleName + "_Fragment"
    }
}
