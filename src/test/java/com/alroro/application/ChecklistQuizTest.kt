/*
 * Robolectric tests of the checklist and quiz screens against a backend started for each test.
 * They cover the login gates, the empty states, toggling checklist items and the result that is
 * posted, the quiz list, and how a quiz is scored, timed and left. Some steps run inside
 * backend.heldPort, and the checks after them look at what the app did with that reply. Helpers
 * open each screen fresh from a new MainActivity, so the login state set just before is the one
 * the screen uses.
 */
package com.alroro.application

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.activity.ChecklistActivity
import com.alroro.application.activity.LoginActivity
import com.alroro.application.activity.MainActivity
import com.alroro.application.activity.QuizActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChecklistQuizTest {
    private val backend = startBackend()

    @After
    fun stop() = backend.stop()

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * it by hand.
     */
    private fun checklist(): ActivityController<ChecklistActivity> {
        startMain().tapSection(5)
        // The equipment list answers before the window is up, as a fast server can.
        return Robolectric.buildActivity(ChecklistActivity::class.java, started(ChecklistActivity::class.java))
                .create().start().also { Thread.sleep(300); settle() }.postCreate(null).resume().visible().also { settle() }
    }

    private fun visible(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun checklistNeedsALoginAndShowsNoneWhenNoneIsActive() {
        // Without a session the equipment list offers a login button that starts LoginActivity. An
        // account with no active checklist sees the empty state after picking equipment.
        val noLogin = checklist().get()
        assertTrue(visible(noLogin, R.id.fragment_checklist_selectEquipment_login))
        noLogin.findViewById<View>(R.id.fragment_checklist_selectEquipment_login).performClick()
        assertNotNull(started(LoginActivity::class.java))

        logIn("visitor", "visit123")
        val activity = checklist().get()
        activity.findViewById<RecyclerView>(R.id.fragment_checklist_selectEquipment_list).row(0)
                .findViewById<View>(android.R.id.text1).performClick()
        settle()
        assertTrue(visible(activity, R.id.fragment_checklist_no))
    }

    @Test
    fun checklistTogglesItemsAndPostsTheResult() {
        logIn()
        val activity = checklist().get()
        val equipment = activity.findViewById<RecyclerView>(R.id.fragment_checklist_selectEquipment_list)
        // The equipment in row 1 is the one whose id 8 appears in the posted result. Horn, row 1
        // of the items, starts checked, and one click flips it to unchecked.
        assertEquals("Shovel S-3", equipment.row(1).findViewById<TextView>(android.R.id.text1).text)
        equipment.row(1).findViewById<View>(android.R.id.text1).performClick()
        settle()
        val items = activity.findViewById<RecyclerView>(R.id.fragment_checklist_list)
        val horn = items.row(1)
        assertEquals("Horn", horn.findViewById<TextView>(R.id.item_checklist_title).text)
        assertEquals(R.drawable.item_checklist_checked, shadowOf(horn.background).createdFromResId)
        horn.performClick()
        assertEquals(R.drawable.item_checklist_unchecked, shadowOf(horn.background).createdFromResId)
        activity.findViewById<View>(R.id.fragment_checklist_btnOk).performClick()
        // Saving finishes the activity with a toast. Exactly one result is posted, carrying
        // checklist 5, equipment 8, a timestamp of the form yyyy-MM-dd HH:mm:ss and the three item
        // values, with Horn now false.
        waitUntil("saved") { activity.isFinishing }
        assertEquals("Checklist saved successfully.", latestToast())
        val result = backend.checklistResults.single()
        assertEquals(5, result["checklist_id"].asInt)
        assertEquals(8, result["equipment_id"].asInt)
        assertTrue(result["date_time"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(listOf(true, false, true), result["result"].asJsonArray.map { it.asJsonObject["value"].asBoolean })
        // Left while saving: the failure comes after the screen has gone.
        val left = checklist()
        left.get().findViewById<RecyclerView>(R.id.fragment_checklist_selectEquipment_list).row(1)
                .findViewById<View>(android.R.id.text1).performClick()
        settle()
        // The second save is started while the reply is held, and then the activity is torn down.
        // Afterwards the backend still holds only the first result.
        backend.heldPort {
            left.get().findViewById<View>(R.id.fragment_checklist_btnOk).performClick()
            left.get().onBackPressed()
            left.pause().stop().destroy()
        }
        assertEquals(1, backend.checklistResults.size)
    }

    /**
     * Selects the Quiz tab directly through the navigation view on a fresh MainActivity.
     */
    private fun quizSection(): MainActivity = startMain().apply {
        findViewById<BottomNavigationView>(R.id.activity_main_navigation).selectedItemId = R.id.activity_main_quiz
        settle()
    }

    @Test
    fun quizListNeedsALoginAndStartsAQuiz() {
        // The quiz list shows a login prompt without a session and the empty state for an account
        // with no quiz. Otherwise it shows a list whose Start button passes the quiz id and name
        // to QuizActivity.
        assertTrue(visible(quizSection(), R.id.fragment_quiz_login))
        logIn("visitor", "visit123")
        assertTrue(visible(quizSection(), R.id.fragment_quiz_noQuiz))
        logIn()
        val main = quizSection()
        val row = main.findViewById<RecyclerView>(R.id.fragment_quiz_list).row(0)
        assertEquals("Safety basics", row.findViewById<TextView>(R.id.item_quiz_txtName).text)
        row.findViewById<View>(R.id.item_quiz_btnStart).performClick()
        val intent = started(QuizActivity::class.java)!!
        assertEquals(1, intent.getIntExtra(QuizActivity.PARAM_QUIZ_ID, 0))
        assertEquals("Safety basics", intent.getStringExtra(QuizActivity.PARAM_QUIZ_NAME))
        lateinit var noList: MainActivity
        // When the reply passed through heldPort is "{}", the list also shows the empty state.
        backend.heldPort("{}") { noList = quizSection() }
        assertTrue(visible(noList, R.id.fragment_quiz_noQuiz))
        // Left while it loads: the failure comes after the screen has gone.
        backend.heldPort { quizSection().findViewById<BottomNavigationView>(R.id.activity_main_navigation).selectedItemId = R.id.activity_main_home }
    }

    /**
     * Logs in and opens quiz 1 directly, returning once the first question is visible.
     */
    private fun quiz(): QuizActivity {
        logIn()
        val intent = android.content.Intent(app, QuizActivity::class.java)
                .putExtra(QuizActivity.PARAM_QUIZ_ID, 1).putExtra(QuizActivity.PARAM_QUIZ_NAME, "Safety basics")
        return start(QuizActivity::class.java, intent).get().also { waitUntil("questions") { visible(it, R.id.activity_quiz_question) } }
    }

    @Test
    fun quizScoresRightMinusWrongAndStoresIt() {
        // The test picks option 2 on the first two of three questions and skips the third. It
        // expects a score of 3 on the result screen, and the same score stored with quiz id 1.
        val activity = quiz()
        assertEquals("Quiz: Safety basics", activity.title)
        assertEquals("What colour is a first aid sign?", activity.text(R.id.activity_quiz_txtQuestion))
        val option2 = activity.findViewById<TextView>(R.id.activity_quiz_txtOption2)
        option2.performClick()
        // A chosen option gets the selected background and an end compound drawable (index 2 in
        // relative order); moving to the next question resets the background.
        assertEquals(R.drawable.activity_quiz_option_selected, shadowOf(option2.background).createdFromResId)
        assertNotNull(option2.compoundDrawablesRelative[2])
        activity.findViewById<View>(R.id.activity_quiz_btnNext).performClick()
        assertEquals("Which gas is firedamp mostly?", activity.text(R.id.activity_quiz_txtQuestion))
        assertEquals(R.drawable.activity_quiz_option_unselected, shadowOf(option2.background).createdFromResId)
        option2.performClick()
        activity.findViewById<View>(R.id.activity_quiz_btnNext).performClick()
        activity.findViewById<View>(R.id.activity_quiz_btnNext).performClick()
        assertTrue(visible(activity, R.id.activity_quiz_result))
        assertEquals("3", activity.text(R.id.activity_quiz_txtResult))
        waitUntil("stored") { backend.quizResults.isNotEmpty() }
        assertEquals("1", backend.quizResults[0]["quiz_id"])
        assertEquals("3", backend.quizResults[0]["score"])
    }

    @Test
    fun quizEndsWhenTimeIsUpAndBackAsksFirst() {
        // Cuts the quiz time to 2 seconds in the backend data so that the timer runs out during
        // the test.
        backend.data.getAsJsonArray("quizzes")[0].asJsonObject.addProperty("time", 2)
        val quit = quiz()
        // Back asks before leaving: the positive button finishes the quiz, and the negative one
        // keeps it running.
        quit.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(quit.isFinishing)
        val activity = quiz()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Leave the quiz? Your answers will be lost.",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertFalse(activity.isFinishing)
        // When time runs out with nothing answered, the result screen shows a score of 0.
        waitUntil("time up") { idleFor(1000); visible(activity, R.id.activity_quiz_result) }
        assertEquals("0", activity.text(R.id.activity_quiz_txtResult))
        waitUntil("stored") { backend.quizResults.isNotEmpty() }
        // The pause gives a second post time to arrive before the test checks that the result was
        // stored only once.
        Thread.sleep(300)
        assertEquals(1, backend.quizResults.size)
        // Once the result is shown, Back finishes without asking.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
