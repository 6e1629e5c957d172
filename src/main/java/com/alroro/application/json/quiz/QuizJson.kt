package com.alroro.application.json.quiz

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * A quiz: time is in seconds; each right answer adds positiveMarks, each wrong one takes negativeMarks.
 */
class QuizJson {
    @Expose @SerializedName("id")
    var id: Int = 0
    @Expose @SerializedName("name")
    var name: String? = null
    @Expose @SerializedName("time")
    var time: Int = 0
    @Expose @SerializedName("positive_marks")
    var positiveMarks: Int = 0
    @Expose @SerializedName("negative_marks")
    var negativeMarks: BigDecimal = BigDecimal.ZERO
}
