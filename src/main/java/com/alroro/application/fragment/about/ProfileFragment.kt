/*
 * Shows either a login button or a grid of profile sections, depending on whether the
 * application's config store holds a session key. The views and the two-entry section array are
 * built in onCreateView. onResume rechecks the session key each time, so coming back from
 * LoginActivity updates which view is visible. Tapping a grid item reaches onItemClicked with its
 * position, which selects the fragment pushed onto MainActivity's back stack.
 */
package com.alroro.application.fragment.about

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.LoginActivity
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.AboutSection
import com.alroro.application.fragment.AboutSectionAdapter
import com.alroro.application.fragment.OnAboutSectionClickListener
import com.alroro.application.fragment.about.profile.MineEmployeeListFragment
import com.alroro.application.fragment.about.profile.MyProfileFragment

class ProfileFragment : Fragment(), OnAboutSectionClickListener {

    companion object {
        private val TAG_FRAGMENT = ProfileFragment::class.java.simpleName + "_Fragment"
    }

    private lateinit var mView_noLogin: Button
    private lateinit var mView_content: View

    private lateinit var mSections: Array<AboutSection>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about_profile, container, false).also { view ->
            //init views.
            mView_noLogin = view.findViewById(R.id.fragment_about_profile_login)
            // This is the same RecyclerView that is set up below; onResume toggles its visibility.
            mView_content = view.findViewById(R.id.fragment_about_list)

            mView_noLogin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only launches LoginActivity; any new session is picked up by the session-key
                    // check in onResume.
                    startActivity(
                        Intent(
                            requireActivity(),
                            LoginActivity::class.java
                        )
                    )
                }
            })

            //prepare data.
            mSections = arrayOf(
                AboutSection(
                    getString(R.string.fragment_about_profile_employeeList),
                    R.drawable.ic_mine_profile
                ),
                AboutSection(
                    getString(R.string.fragment_about_profile_myProfile), R.drawable.ic_profile
                )
            )

            //setup list.
            view.findViewById<RecyclerView>(R.id.fragment_about_list).let { list ->
                val columns = resources.getInteger(R.integer.about_grid_columns)
                // The column count comes from a resource, so it can differ between device
                // configurations.
                list.layoutManager = GridLayoutManager(requireActivity(), columns, RecyclerView.VERTICAL, false)
                AboutSectionAdapter(requireActivity(), mSections, this).let { adapter ->
                    list.adapter = adapter
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (requireActivity().application as KmApplication).configStore.sessionKey
            .let { sessionKey ->
                mView_noLogin.visibility = if (sessionKey != null) View.GONE else View.VISIBLE
                // A non-null session key shows the grid and hides the login button; a null key
                // does the reverse.
                mView_content.visibility = if (sessionKey != null) View.VISIBLE else View.GONE
            }
        requireActivity().title = getString(R.string.fragment_about_profile)
    }

    override fun onItemClicked(position: Int) {
        // Positions follow the order of mSections: 0 is the employee-list entry and 1 is my
        // profile. Any other position does nothing.
        when (position) {
            // If the fragment is detached, activity is null and the click is ignored.
            0 -> {
                (activity as MainActivity?)?.showFragmentAddToBack(
                    MineEmployeeListFragment(), TAG_FRAGMENT
                )
            }

            1 -> {
                (activity as MainActivity?)?.showFragmentAddToBack(
                    MyProfileFragment(), TAG_FRAGMENT
                )
            }
        }
    }
}
