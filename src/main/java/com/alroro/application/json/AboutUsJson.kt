package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One About us text; category picks the section it belongs to.
 */
class AboutUsJson {
    @Expose @SerializedName("category")
    var category: String? = null
    @Expose @SerializedName("content")
    var content: String? = null
}
