/*
 * Gson model of a checklist; items stays an empty array when the JSON has no "items" key.
 */
package com.alroro.application.json.checklist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The active checklist and its items.
 */
class ChecklistJson {
    @Expose @SerializedName("id")
    var id: Int = 0
    @Expose @SerializedName("items")
    var items: Array<ChecklistItemJson> = emptyArray()
}
