/*
 * Runs a timed multiple-choice quiz: a background task fetches the quiz and its questions, then
 * the activity shows one question at a time and records the chosen option for each question.
 * onResume starts QuizLoadTask, whose onPostExecute calls setQuiz, which shows the first question
 * and starts the countdown runnable. Option clicks write into mSelectedOptions, and the Next
 * button moves forward. Reaching the end of the list or running out of time calls finishQuiz,
 * which scores the answers and uploads the result through SaveQuizScore. mQuizInProgress makes
 * sure scoring happens once.
 */
package com.alroro.application.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.quiz.QuizJson
import com.alroro.application.json.quiz.QuizQuestionJson
import com.alroro.application.util.WebApi
import java.io.IOException
import java.math.BigDecimal
import java.util.Locale

class QuizActivity : AppCompatActivity() {
    private lateinit var mView_progress: View
    private lateinit var mView_question: View
    private lateinit var mView_result: View
    private lateinit var mView_txtQuestion: TextView
    private lateinit var mView_txtOption1: TextView
    private lateinit var mView_txtOption2: TextView
    private lateinit var mView_txtOption3: TextView
    private lateinit var mView_txtOption4: TextView
    private lateinit var mView_txtResult: TextView
    private lateinit var mView_txtTime: TextView
    /**
     * Handler() with no looper argument binds to the calling thread's looper. It is built in
     * onCreate, so the countdown runs on the main thread and can touch views.
     */
    private lateinit var mTimeUpdateHandler: Handler

    // Quiz metadata and state

    private var mCurrentQuestionIndex = 0
    /**
     * Read by SaveQuizScore to work out how many seconds the quiz took.
     */
    private var mQuizStartTime: Long = 0
    /**
     * Absolute deadline in epoch milliseconds, checked by mTimeUpdateRunnable on every tick.
     */
    private var mQuizEndTime: Long = 0
    /**
     * True from setQuiz until finishQuiz. It makes finishQuiz run only once, even if both the
     * timer and the Next button reach it, and it decides whether back asks for confirmation.
     */
    private var mQuizInProgress = false
    private var mQuiz: QuizJson? = null
    private var mQuestions: Array<QuizQuestionJson>? = null
    /**
     * Keyed by question id, not list index, with values 1 to 4. A missing key means the question
     * is unanswered.
     */
    private var mSelectedOptions: SparseIntArray? = null
    /**
     * Kept so onResume does not start a second load while one is still running.
     */
    private var mQuizLoadTask: AsyncTask<*, *, *>? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(KmApplication.wrapContext(newBase))
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        mTimeUpdateHandler = Handler()
        title = getString(R.string.activity_quiz_title, intent.getStringExtra(PARAM_QUIZ_NAME))
        mView_progress = findViewById(R.id.activity_quiz_progress)
        mView_question = findViewById(R.id.activity_quiz_question)
        mView_result = findViewById(R.id.activity_quiz_result)
        mView_txtQuestion = findViewById(R.id.activity_quiz_txtQuestion)
        mView_txtOption1 = findViewById(R.id.activity_quiz_txtOption1)
        mView_txtOption2 = findViewById(R.id.activity_quiz_txtOption2)
        mView_txtOption3 = findViewById(R.id.activity_quiz_txtOption3)
        mView_txtOption4 = findViewById(R.id.activity_quiz_txtOption4)
        mView_txtResult = findViewById(R.id.activity_quiz_txtResult)
        mView_txtOption1.setOnClickListener { handleOptionClick(1) }
        mView_txtOption2.setOnClickListener { handleOptionClick(2) }
        mView_txtOption3.setOnClickListener { handleOptionClick(3) }
        mView_txtOption4.setOnClickListener { handleOptionClick(4) }
        findViewById<View>(R.id.activity_quiz_btnNext).setOnClickListener { loadNextQuestion() }
        // Built in code rather than in the layout because onCreateOptionsMenu installs it as a
        // toolbar action view. It shows 0 minutes and 0 seconds until the countdown starts.
        mView_txtTime = TextView(this)
        mView_txtTime.setText(getString(R.string.activity_quiz_txtTime, 0, 0))
        mView_txtTime.setPadding(0, 0, 7, 0)
        mView_txtTime.setTextColor(ContextCompat.getColor(this, android.R.color.white))

        // Show loading
        showLoading(true)
    }

    protected override fun onResume() {
        super.onResume()
        // Loads only when no quiz is held and no load is running. A failed load leaves mQuiz null,
        // so the next resume retries. A missing id extra becomes -1, which matches no quiz, so the
        // load fails.
        if (mQuiz == null && mQuizLoadTask?.status != AsyncTask.Status.RUNNING) {
            mQuizLoadTask = QuizLoadTask(getIntent().getIntExtra(PARAM_QUIZ_ID, -1)).execute()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item has no menu resource, so it gets a generated id and an empty title; its action
        // view shows the remaining time.
        val item = menu.add(Menu.NONE, View.generateViewId(), 1, "")
        item.setActionView(mView_txtTime)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onBackPressed() {
        if (mQuizInProgress) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.activity_quiz_dialogQuit_message)
            builder.setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                // Stops the pending countdown tick so it does not run after the activity closes.
                // Quitting this way never calls finishQuiz, so no score is saved.
                mTimeUpdateHandler.removeCallbacks(mTimeUpdateRunnable)
                finish()
            }
            builder.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        } else {
            // After a finished quiz the countdown may still be posted; when it expires, finishQuiz
            // returns early because mQuizInProgress is false.
            finish()
        }
    }

    private fun showLoading(loading: Boolean) {
        mView_progress.visibility = if (loading) View.VISIBLE else View.GONE
        mView_question.visibility = if (loading) View.GONE else View.VISIBLE
    }

    /**
     * Called from QuizLoadTask.onPostExecute on the main thread once both the quiz and its
     * questions have loaded.
     */
    private fun setQuiz(quiz: QuizJson, questions: Array<QuizQuestionJson>?) {
        mQuiz = quiz
        mQuestions = questions
        // Set current question to -1 so that loadNextQuestion starts at the first one
        mCurrentQuestionIndex = -1
        // Start quiz
        mSelectedOptions = SparseIntArray()
        mQuizInProgress = true
        mQuizStartTime = System.currentTimeMillis()
        // quiz.time is taken as seconds. For example, a time of 600 puts the deadline 600000 ms
        // from now.
        mQuizEndTime = System.currentTimeMillis() + quiz.time * 1000
        showLoading(false)
        loadNextQuestion()
        // Runs the first tick at once to draw the time; each tick then reposts itself.
        mTimeUpdateRunnable.run()
    }

    /**
     * The same four views serve every question, so all of them are reset to unselected before the
     * stored choice, if any, is marked.
     */
    private fun populateQuestion() {
        val question = mQuestions!![mCurrentQuestionIndex]
        mView_txtQuestion.setText(question.question)
        mView_txtOption1.setText(question.option1)
        mView_txtOption1.setCompoundDrawables(null, null, null, null)
        mView_txtOption1.setBackground(getDrawable(R.drawable.activity_quiz_option_unselected))
        mView_txtOption2.setText(question.option2)
        mView_txtOption2.setCompoundDrawables(null, null, null, null)
        mView_txtOption2.setBackground(getDrawable(R.drawable.activity_quiz_option_unselected))
        mView_txtOption3.setText(question.option3)
        mView_txtOption3.setCompoundDrawables(null, null, null, null)
        mView_txtOption3.setBackground(getDrawable(R.drawable.activity_quiz_option_unselected))
        mView_txtOption4.setText(question.option4)
        mView_txtOption4.setCompoundDrawables(null, null, null, null)
        mView_txtOption4.setBackground(getDrawable(R.drawable.activity_quiz_option_unselected))
        // The default of -1 means unanswered, so only stored values above 0 highlight an option.
        // Values outside 1 to 4 highlight nothing.
        if (mSelectedOptions!!.get(question.id, -1) > 0) {
            when (mSelectedOptions!!.get(question.id)) {
                1 -> {
                    mView_txtOption1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            getDrawable(R.drawable.ic_done_24), null)
                    mView_txtOption1.setBackground(getDrawable(R.drawable.activity_quiz_option_selected))
                }
                2 -> {
                    mView_txtOption2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            getDrawable(R.drawable.ic_done_24), null)
                    mView_txtOption2.setBackground(getDrawable(R.drawable.activity_quiz_option_selected))
                }
                3 -> {
                    mView_txtOption3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            getDrawable(R.drawable.ic_done_24), null)
                    mView_txtOption3.setBackground(getDrawable(R.drawable.activity_quiz_option_selected))
                }
                4 -> {
                    mView_txtOption4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            getDrawable(R.drawable.ic_done_24), null)
                    mView_txtOption4.setBackground(getDrawable(R.drawable.activity_quiz_option_selected))
                }
            }
        }
    }

    /**
     * Starting from -1 set by setQuiz, the first call shows index 0. With 3 questions, indices 0,
     * 1 and 2 are shown, and the call that reaches 3 goes to finishQuiz. Later Next presses call
     * finishQuiz again, which does nothing.
     */
    private fun loadNextQuestion() {
        // Check if we can load a question
        mCurrentQuestionIndex++
        mCurrentQuestionIndex = Math.max(0, mCurrentQuestionIndex)
        if (mCurrentQuestionIndex < mQuestions!!.size) {
            populateQuestion()
        } else {
            finishQuiz()
        }
    }

    /**
     * Overwrites any earlier choice for this question, then redraws so only the new choice is
     * highlighted.
     */
    private fun handleOptionClick(option: Int) {
        val question = mQuestions!![mCurrentQuestionIndex]
        mSelectedOptions!!.put(question.id, option)
        populateQuestion()
    }

    @SuppressLint("DefaultLocale")
    private fun finishQuiz() {
        if (mQuizInProgress) {
            mView_txtTime.setVisibility(View.GONE)
            mView_question.setVisibility(View.GONE)
            mView_result.setVisibility(View.VISIBLE)
            mQuizInProgress = false
            // Unanswered questions count as neither correct nor wrong.
            var correctAnswers = 0
            var wrongAnswers = 0
            for (question in mQuestions!!) {
                if (mSelectedOptions!!.get(question.id, -1) > 0) {
                    if (mSelectedOptions!!.get(question.id, -1) == question.correctOption) {
                        correctAnswers++
                    } else {
                        wrongAnswers++
                    }
                }
            }
            // The penalty is multiplied as a BigDecimal, and only the total is truncated toward
            // zero. With 7 correct at 4 marks and 3 wrong at 0.5, the penalty 1.5 becomes 1, so
            // the score is 28 - 1 = 27.
            val score = correctAnswers * mQuiz!!.positiveMarks - mQuiz!!.negativeMarks.multiply(BigDecimal(wrongAnswers)).toInt()
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            mView_txtResult.setText(String.format(Locale.ENGLISH, "%d", score))
            // Uploads after the result is already on screen; a failed upload only shows a toast.
            SaveQuizScore(mQuiz!!.id, score).execute()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class QuizLoadTask internal constructor(private val mQuizId: Int) : AsyncTask<Void?, Void?, Boolean?>() {
        /**
         * Shadows the activity's mQuiz; inside this task the name means the task's own field,
         * which setQuiz later copies into the activity.
         */
        private var mQuiz: QuizJson? = null
        private var mQuestionList: Array<QuizQuestionJson>? = null
        private val mQuizApi: WebApi.QuizApi

        init {
            mQuizApi = (application as KmApplication).kmApi.quizApi
        }

        override fun doInBackground(vararg args: Void?): Boolean? {
            // Get quiz details from the server
            try {
                // A synchronous call, allowed here only because doInBackground runs off the main
                // thread.
                val quizResponse = mQuizApi.listQuiz().execute()
                if (!quizResponse.isSuccessful) return false
                val quizList = quizResponse.body()!!.quizList
                // The first quiz whose id matches is kept. If none matches, the task returns false
                // without requesting questions.
                for (quiz in quizList!!) {
                    if (quiz.id == mQuizId) {
                        mQuiz = quiz
                        break
                    }
                }
                if (mQuiz == null) {
                    return false
                }
                val questionListResponse = mQuizApi.listQuestions(mQuizId).execute()
                if (questionListResponse.isSuccessful) {
                    assert(questionListResponse.body() != null)
                    mQuestionList = questionListResponse.body()!!.quesList
                    return true
                }
            } catch (ignored: IOException) {
            }
            return false
        }

        protected override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            if (success != null && success) {
                // A successful response can still carry a null question list, and it is passed on
                // unchanged.
                setQuiz(mQuiz!!, mQuestionList)
            } else {
                // The loading view stays visible and mQuiz stays null, so the next onResume tries
                // again.
                Toast.makeText(this@QuizActivity, R.string.activity_quiz_error_loadQuestions, Toast.LENGTH_SHORT).show()
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private inner class SaveQuizScore internal constructor(private val mQuizId: Int, private val mScore: Int) : AsyncTask<Void?, Void?, Boolean?>() {
        private val mQuizApi: WebApi.QuizApi
        protected override fun doInBackground(vararg voids: Void?): Boolean? {
            try {
                // Measured to the moment the upload runs and truncated to whole seconds; for
                // example, 95400 ms gives 95.
                val timeTaken = ((System.currentTimeMillis() - mQuizStartTime) / 1000).toInt() // time in seconds
                val response = mQuizApi.storeResult(mQuizId, mScore, timeTaken).execute()
                return response.isSuccessful
            } catch (ignored: IOException) {
            }
            return false
        }

        protected override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            // A failure is only reported to the user; nothing retries the upload.
            if (success == null || !success) {
                Toast.makeText(this@QuizActivity, R.string.activity_quiz_error_saveResult, Toast.LENGTH_SHORT).show()
            }
        }

        init {
            // Runs at construction like any init block, even though it follows the functions in
            // the class body.
            mQuizApi = (application as KmApplication).kmApi.quizApi
        }
    }

    private val mTimeUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            if (System.currentTimeMillis() < mQuizEndTime) {
                // Integer division truncates. For example, 125900 ms left gives 125 seconds, which
                // is shown as 2 minutes and 5 seconds.
                val remSeconds = (mQuizEndTime - System.currentTimeMillis()) / 1000
                val remMinutes = (remSeconds / 60).toInt()
                val remSecs = (remSeconds % 60).toInt()
                mView_txtTime.setText(getString(R.string.activity_quiz_txtTime, remMinutes, remSecs))
                // Reposts itself every 1000 ms only while time remains, so the display counts down
                // once a second.
                mTimeUpdateHandler.postDelayed(this, 1000)
            } else {
                // The deadline has passed, so the runnable is not reposted and the ticking stops.
                // If the quiz already finished, finishQuiz does nothing.
                finishQuiz()
            }
        }
    }

    companion object {
        /**
         * Intent extra keys: the id selects which quiz to load, and the name is shown in the
         * title.
         */
        const val PARAM_QUIZ_ID = "quiz_id"
        const val PARAM_QUIZ_NAME = "quiz_name"
    }
}
