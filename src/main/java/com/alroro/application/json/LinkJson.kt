package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A link listed under Accidental statistics.
 */
class LinkJson {
    @Expose @SerializedName("title")
    var title: String? = null
}
