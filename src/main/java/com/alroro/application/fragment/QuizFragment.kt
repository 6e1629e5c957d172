/*
 * Shows the signed-in user's quizzes as a list, or a login button when no session key is stored.
 * Each onResume checks the session key and then either shows the login view or starts
 * QuizListLoadTask, which fetches the list off the main thread and then fills QuizAdapter. Each
 * show* helper leaves exactly one of four views visible: the login button, the progress bar, the
 * list or the empty message. Tapping a row's start button in QuizVH opens QuizActivity with that
 * quiz's id and name.
 */
package com.alroro.application.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.LoginActivity
import com.alroro.application.activity.QuizActivity
import com.alroro.application.json.quiz.QuizJson
import com.alroro.application.util.WebApi
import java.io.IOException

class QuizFragment : Fragment() {
    private lateinit var mView_progress: ProgressBar
    private lateinit var mView_noLogin: Button
    private lateinit var mView_list: RecyclerView
    private lateinit var mView_noQuiz: View

    private lateinit var mQuizAdapter: QuizAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quiz, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mView_progress = view.findViewById(R.id.fragment_quiz_progress)
        mView_noLogin = view.findViewById(R.id.fragment_quiz_login)
        mView_list = view.findViewById(R.id.fragment_quiz_list)
        mView_noQuiz = view.findViewById(R.id.fragment_quiz_noQuiz)

        // The login button opens LoginActivity. When the user comes back, onResume runs again and
        // loads the list if a session key now exists.
        mView_noLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(activity, LoginActivity::class.java))
            }
        })

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mView_list.layoutManager = layoutManager
        // The adapter starts empty and is filled only by QuizListLoadTask after a successful
        // request.
        mQuizAdapter = QuizAdapter()
        mView_list.adapter = mQuizAdapter
    }

    override fun onResume() {
        super.onResume()

        activity!!.setTitle(getString(R.string.app_name))

        val application = activity!!.application as KmApplication
        // This runs on every resume, not just the first, so the list is fetched again each time
        // the fragment returns to the foreground.
        if (application.configStore.sessionKey == null) {
            showLoginText()
        } else {
            QuizListLoadTask().execute()
        }
    }

    // region View
    private fun showLoginText() {
        mView_noLogin.visibility = View.VISIBLE
        mView_progress.visibility = View.GONE
        mView_list.visibility = View.GONE
        mView_noQuiz.visibility = View.GONE
    }
    private fun showLoading() {
        mView_noLogin.visibility = View.GONE
        mView_progress.visibility = View.VISIBLE
        mView_list.visibility = View.GONE
        mView_noQuiz.visibility = View.GONE
    }
    /**
     * Exactly one of the list and the empty message is shown. A null array from a failed request,
     * or an empty array, shows the empty message, while a list of three quizzes shows the list.
     */
    private fun showContent(quizList: Array<QuizJson>?) {
        mView_noLogin.visibility = View.GONE
        mView_progress.visibility = View.GONE
        mView_list.visibility = if (quizList != null && quizList.isNotEmpty()) View.VISIBLE else View.GONE
        mView_noQuiz.visibility = if (quizList == null || quizList.isEmpty()) View.VISIBLE else View.GONE
    }
    // endregion

    // region Task
    @SuppressLint("StaticFieldLeak")
    private inner class QuizListLoadTask : AsyncTask<Void, Void, Boolean>() {
        private val mQuizApi: WebApi.QuizApi
        /**
         * Stays null unless a successful response arrives; onPostExecute passes it to showContent
         * in either case.
         */
        private var mQuizList: Array<QuizJson>? = null

        init {
            // The API is resolved in the constructor, which runs on the main thread before
            // execute. This way doInBackground uses only this object and never reads the
            // fragment's activity.
            mQuizApi = (activity!!.application as KmApplication).kmApi.quizApi
        }

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Returns true only for a successful HTTP response. A non-success status, or an
         * IOException thrown during the blocking call, returns false and leaves mQuizList null.
         */
        override fun doInBackground(vararg voids: Void): Boolean {
            try {
                val response = mQuizApi.listQuiz().execute()
                if(response.isSuccessful) {
                    assert(response.body() != null)
                    mQuizList = response.body()!!.quizList
                    return true
                }
            } catch(e: IOException) {}

            return false
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // The fragment may have been detached while the request ran.
            if(activity == null) return
            // On failure the adapter keeps its previous rows, but showContent(null) hides the list
            // and shows the empty message alongside the toast.
            if(result != null && result) {
                mQuizAdapter.setQuizList(mQuizList)
            } else {
                Toast.makeText(activity, R.string.fragment_quiz_error_loadList, Toast.LENGTH_SHORT).show()
            }

            showContent(mQuizList)
        }
    }
    // endregion

    // region RecyclerView
    private inner class QuizVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val mView_txtName: TextView
        private val mView_btnStart: Button

        /**
         * Null until onBindViewHolder calls setQuiz, which is why onClick checks it first.
         */
        private var mQuiz: QuizJson? = null

        init {
            mView_txtName = itemView.findViewById(R.id.item_quiz_txtName)
            mView_btnStart = itemView.findViewById(R.id.item_quiz_btnStart)

            mView_btnStart.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if(mQuiz != null) {
                val intent = Intent(activity, QuizActivity::class.java)
                intent.putExtra(QuizActivity.PARAM_QUIZ_ID, mQuiz!!.id)
                intent.putExtra(QuizActivity.PARAM_QUIZ_NAME, mQuiz!!.name)
                startActivity(intent)
            }
        }

        /**
         * Called again whenever a recycled holder is bound to another position, replacing the quiz
         * that the start button will open.
         */
        internal fun setQuiz(quiz: QuizJson) {
            this.mQuiz = quiz
            mView_txtName.text = quiz.name
        }
    }

    private inner class QuizAdapter : RecyclerView.Adapter<QuizVH>() {
        private val mQuizList = ArrayList<QuizJson>()

        override fun getItemCount() = mQuizList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuizVH {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_quiz, parent, false)
            return QuizVH(view)
        }

        override fun onBindViewHolder(holder: QuizVH, position: Int) {
            holder.setQuiz(mQuizList[position])
        }

        /**
         * Copies the array into the adapter's own list and treats null as empty, so the rows no
         * longer depend on the caller's array. notifyDataSetChanged then rebinds every visible
         * row.
         */
        internal fun setQuizList(quizList: Array<QuizJson>?) {
            mQuizList.clear()
            mQuizList.addAll(quizList.orEmpty())
            notifyDataSetChanged()
        }
    }
    // endregion
}
