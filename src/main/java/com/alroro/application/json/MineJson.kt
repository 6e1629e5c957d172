package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A mine; profileUrl is null when the mine has no profile page.
 */
class MineJson {
    @Expose @SerializedName("id")
    var id: Int = 0
    @Expose @SerializedName("name")
    var name: String = ""
    @Expose @SerializedName("profile_url")
    var profileUrl: String? = null
}
