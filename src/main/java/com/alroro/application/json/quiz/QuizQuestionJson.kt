/*
 * Gson model of one quiz question: its text, four option strings and the number of the right
 * option. id and correctOption stay 0 when the JSON leaves them out.
 */
package com.alroro.application.json.quiz

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A question with four options; correctOption is 1 to 4.
 */
class QuizQuestionJson {
    @Expose @SerializedName("id")
    var id: Int = 0
    @Expose @SerializedName("question")
    var question: String? = null
    @Expose @SerializedName("option1")
    var option1: String? = null
    @Expose @SerializedName("option2")
    var option2: String? = null
    @Expose @SerializedName("option3")
    var option3: String? = null
    @Expose @SerializedName("option4")
    var option4: String? = null
    @Expose @SerializedName("correct_option")
    var correctOption: Int = 0
}
