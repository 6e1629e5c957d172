package com.alroro.application.json.checklist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One checklist item; value is null until the user's answer is set.
 */
class ChecklistItemJson {
    @Expose @SerializedName("name")
    var name: String? = null
    @Expose @SerializedName("value")
    var value: Boolean? = null
}
