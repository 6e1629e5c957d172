package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A notification shown in the Notifications section.
 */
class NotificationJson {
    @Expose @SerializedName("title")
    var title: String? = null
    @Expose @SerializedName("content")
    var content: String? = null
}
