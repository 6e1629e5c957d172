package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An employee of the user's mine. The name is always present; the contacts may be missing.
 */
class EmployeeJson {
    @Expose @SerializedName("name")
    var name: String = ""
    @Expose @SerializedName("designation")
    var designation: String? = null
    @Expose @SerializedName("mobile")
    var mobile: String? = null
    @Expose @SerializedName("email")
    var email: String? = null
}
