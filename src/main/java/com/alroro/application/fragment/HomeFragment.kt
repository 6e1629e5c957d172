/*
 * Shows a grid of six home sections and acts on taps. Five open fragments through MainActivity's
 * back-stack helper, and the sixth starts ChecklistActivity. onCreateView rebuilds the section
 * array from string and drawable resources and gives it to AboutSectionAdapter with this fragment
 * as listener, so a reported index is a position in that array.
 */
package com.alroro.application.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.R
import com.alroro.application.activity.ChecklistActivity
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.about.AboutUsFragment
import com.alroro.application.fragment.about.AccidentalStatisticsFragment
import com.alroro.application.fragment.about.LibraryFragment
import com.alroro.application.fragment.about.MineProfileFragment
import com.alroro.application.fragment.about.ProfileFragment

class HomeFragment : Fragment(), OnAboutSectionClickListener {

    private lateinit var mSections: Array<AboutSection>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // onItemClicked switches on these positions, so adding or reordering entries needs the
        // when branches changed to match.
        mSections = arrayOf(
                AboutSection(getString(R.string.fragment_about_aboutUs), R.drawable.ic_about),
                AboutSection(getString(R.string.fragment_about_profile), R.drawable.ic_profile),
                AboutSection(getString(R.string.fragment_about_library), R.drawable.ic_library),
                AboutSection(getString(R.string.fragment_about_accidentalStatistics), R.drawable.ic_accidental_statistics),
                AboutSection(getString(R.string.fragment_about_mineProfile), R.drawable.ic_mine_profile),
                AboutSection(getString(R.string.fragment_about_checklist), R.drawable.ic_checklist)
        )

        val recyclerView: RecyclerView = view.findViewById(R.id.fragment_about_list)
        // The column count is an integer resource, so it can differ by resource qualifier.
        recyclerView.layoutManager = GridLayoutManager(activity!!, resources.getInteger(R.integer.about_grid_columns), GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = AboutSectionAdapter(activity!!, mSections, this)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Set on every resume rather than once, so the title is reapplied whenever this fragment
        // returns to the foreground.
        activity!!.title = getString(R.string.app_name)
    }

    override fun onItemClicked(position: Int) {
        // Any host other than MainActivity throws ClassCastException here.
        val activity = activity!! as MainActivity

        // Positions outside 0..5 match no branch and do nothing.
        when (position) {
            0 -> activity.showFragmentAddToBack(AboutUsFragment(), TAG_FRAGMENT)
            1 -> activity.showFragmentAddToBack(ProfileFragment(), TAG_FRAGMENT)
            2 -> activity.showFragmentAddToBack(LibraryFragment(), TAG_FRAGMENT)
            3 -> activity.showFragmentAddToBack(AccidentalStatisticsFragment(), TAG_FRAGMENT)
            4 -> activity.showFragmentAddToBack(MineProfileFragment(), TAG_FRAGMENT)
            5 -> startActivity(Intent(activity, ChecklistActivity::class.java))
        }
    }

    companion object {
        private val TAG_FRAGMENT = HomeFragment::class.java.simpleName + "_Fragment"
    }
}
