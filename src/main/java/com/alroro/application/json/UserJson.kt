package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The login account of the current user.
 */
class UserJson {
    @Expose @SerializedName("username")
    var username: String = ""
}
