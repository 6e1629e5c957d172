package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A full-screen ad: the image to show and the link a tap opens.
 */
class Advertisement {
    @Expose @SerializedName("id")
    var id: Int = 0
    @Expose @SerializedName("image_url")
    var imageUrl: String = ""
    @Expose @SerializedName("click_url")
    var clickUrl: String? = null
}
