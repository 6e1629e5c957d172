/*
 * Robolectric tests of the account flows against a backend that startBackend starts for each test
 * and stop ends after it. They cover the splash screen's session check, login and its error
 * messages, and the Profile section with and without a session. They also cover the profile card,
 * the password change, and the mine subscription with logout. Tests keep state in app.configStore
 * between steps, so each case sets or logs in the session it needs. Several cases stop the backend
 * midway to check the path where the server cannot be reached.
 */
package com.alroro.application

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.alroro.application.activity.ChangePasswordActivity
import com.alroro.application.activity.LoginActivity
import com.alroro.application.activity.MainActivity
import com.alroro.application.activity.SplashActivity
import com.alroro.application.fragment.about.ProfileFragment
import com.alroro.application.fragment.about.profile.MineEmployeeListFragment
import com.alroro.application.fragment.about.profile.MyProfileFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val backend = startBackend()

    @After
    fun stop() = backend.stop()

    /**
     * Stores the given key and starts the splash. MainActivity must not have started 800 ms later,
     * even after pending work settles. The helper then waits for MainActivity and returns the key
     * the splash left, so callers can see whether it was cleared.
     */
    private fun splashKeeps(sessionKey: String): String? {
        app.configStore.sessionKey = sessionKey
        start(SplashActivity::class.java)
        Thread.sleep(800)
        settle()
        assertNull("the splash stays up for its time", started(MainActivity::class.java))
        waitUntil("MainActivity") { idleFor(300); started(MainActivity::class.java) != null }
        return app.configStore.sessionKey
    }

    @Test
    fun splashClearsOnlyARejectedSession() {
        // An unknown key is cleared, and a key from a real login survives. The valid key also
        // survives while the backend is down, because an unreachable server does not count as a
        // rejection.
        assertNull(splashKeeps("expired"))
        logIn()
        val valid = app.configStore.sessionKey!!
        assertEquals(valid, splashKeeps(valid))
        backend.stop()
        assertEquals(valid, splashKeeps(valid))
    }

    /**
     * Fills both fields, taps Login and settles, then returns the activity so callers can read
     * field errors.
     */
    private fun login(username: String, password: String): LoginActivity {
        val activity = start(LoginActivity::class.java).get()
        activity.findViewById<EditText>(R.id.activity_login_edtMobile).setText(username)
        activity.findViewById<EditText>(R.id.activity_login_edtPassword).setText(password)
        activity.findViewById<View>(R.id.activity_login_btnLogin).performClick()
        settle()
        return activity
    }

    @Test
    fun loginStoresTheSessionAndOpensMain() {
        val activity = login("ramesh", "coal123")
        assertNotNull(app.configStore.sessionKey)
        assertNotNull(started(MainActivity::class.java))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginReportsEachFailure() {
        // Empty fields are reported on the field itself. A wrong password and an unreachable
        // backend are told apart by their toasts, and neither stores a session.
        assertEquals("Enter your login id", login("", "x").findViewById<EditText>(R.id.activity_login_edtMobile).error)
        assertEquals("Enter your password", login("ramesh", "").findViewById<EditText>(R.id.activity_login_edtPassword).error)
        login("ramesh", "wrong")
        assertEquals("Wrong login id or password", latestToast())
        backend.stop()
        login("ramesh", "coal123")
        assertEquals("Unable to log in. Check your connection and try again.", latestToast())
        assertNull(app.configStore.sessionKey)
    }

    @Test
    fun profileShowsLoginWithoutSessionElseItsTwoSections() {
        val main = startMain()
        // Without a session, Profile shows only the login prompt and hides its list.
        val profile = main.tapSection(1) as ProfileFragment
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.fragment_about_profile_login).visibility)
        assertEquals(View.GONE, profile.requireView().findViewById<View>(R.id.fragment_about_list).visibility)

        // A fresh MainActivity is started after logging in, so Profile is built with the session.
        // Entry 0 opens the mine's employee list, and after Back, entry 1 opens My profile.
        logIn()
        val loggedIn = startMain().apply { tapSection(1) }
        assertEquals(View.GONE, loggedIn.findViewById<View>(R.id.fragment_about_profile_login).visibility)
        assertTrue(loggedIn.tapSection(0) is MineEmployeeListFragment)
        loggedIn.onBackPressed()
        settle()
        assertTrue(loggedIn.tapSection(1) is MyProfileFragment)
    }

    /**
     * Opens Profile, then its entry 1, which the test above shows is My profile.
     */
    private fun myProfile(): MainActivity = startMain().apply { tapSection(1); tapSection(1) }

    @Test
    fun myProfileShowsTheEmployeeOrTheLoginAccount() {
        logIn()
        val main = myProfile()
        // For an account linked to an employee, the card shows the first letter of the name, then
        // the name, designation, mobile and email. An account without an employee record falls
        // back to the username and its first letter.
        assertEquals(listOf("R", "Ramesh Kumar", "Mine Manager", "9800000001", "ramesh@jharia.example"),
                listOf(R.id.item_employee_title, R.id.item_employee_name, R.id.item_employee_designation,
                        R.id.item_employee_mobile, R.id.item_employee_email).map { main.text(it) })
        logIn("visitor", "visit123")
        val visitor = myProfile()
        assertEquals("v", visitor.text(R.id.item_employee_title))
        assertEquals("visitor", visitor.text(R.id.item_employee_name))
    }

    @Test
    fun changePasswordChecksTheFieldsThenChangesIt() {
        logIn("shift", "shift123")
        myProfile().findViewById<View>(R.id.fragment_about_myProfile_btnChangePassword).performClick()
        // ChangePasswordActivity is started from the intent that the button sent.
        val activity = start(ChangePasswordActivity::class.java, started(ChangePasswordActivity::class.java)).get()
        val fields = listOf(R.id.activity_changePassword_currentPassword, R.id.activity_changePassword_newPassword,
                R.id.activity_changePassword_newPasswordConfirm).map { activity.findViewById<EditText>(it) }
        // Each submit sets all three fields and clears old errors, so only the first failing check
        // shows. The order is: empty current password, empty new password, new password shorter
        // than 6 characters ("abc12" has 5), empty confirmation, mismatch, then a wrong current
        // password reported after the request.
        fun submit(vararg values: String): List<CharSequence?> {
            fields.forEachIndexed { i, field -> field.setText(values[i]); field.error = null }
            activity.findViewById<View>(R.id.activity_changePassword_changePassword).performClick()
            settle()
            return fields.map { it.error }
        }
        assertEquals(listOf("Enter your current password", null, null), submit("", "", ""))
        assertEquals(listOf(null, "Enter the new password", null), submit("shift123", "", ""))
        assertEquals(listOf(null, "The new password needs at least 6 characters", null), submit("shift123", "abc12", ""))
        assertEquals(listOf(null, null, "Enter the new password"), submit("shift123", "abc123", ""))
        assertEquals(listOf(null, null, "The passwords do not match"), submit("shift123", "abc123", "abc124"))
        assertEquals(listOf("The current password is wrong", null, null), submit("wrong1", "abc123", "abc123"))

        // On success a dialog confirms. Its positive button finishes the activity, and logging in
        // with the new password shows it was stored.
        submit("shift123", "abc123", "abc123")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Your password has been changed.", shadowMessage(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(activity.isFinishing)
        logIn("shift", "abc123")
    }

    private fun shadowMessage(dialog: AlertDialog) =
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun sessionSubscribesTheMineAndLogoutDropsIt() {
        // After login the mine lookup stores mineId 1. Logout clears both the mine and the
        // session, and Profile goes back to the login prompt.
        logIn()
        val main = myProfile()
        assertEquals(1, app.configStore.mineId)
        main.findViewById<View>(R.id.fragment_about_myProfile_btnLogout).performClick()
        settle()
        assertNull(app.configStore.sessionKey)
        assertNull(app.configStore.mineId)
        val profile = main.tapSection(1)
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.fragment_about_profile_login).visibility)
    }
}
