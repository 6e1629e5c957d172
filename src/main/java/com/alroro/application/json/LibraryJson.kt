package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A library document. isLocal is not part of the JSON: it is true only for saved copies read from
 * the local database, whose file is a file:// URI.
 */
class LibraryJson {
    @Expose @SerializedName("id")
    var id: Long? = null
    @Expose @SerializedName("category")
    var category: String? = null
    @Expose @SerializedName("title")
    var title: String? = null
    @Expose @SerializedName("file")
    var file: String = ""
    var isLocal = false
}
