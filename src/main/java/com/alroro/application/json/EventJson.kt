/*
 * Holds one event record for Gson, each property filled from the JSON key in its SerializedName.
 * Unlike the equipment record, every property here is publicly writable.
 */
package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EventJson {
    @Expose @SerializedName("id")
    var id: Int? = null
    @Expose @SerializedName("mine_id")
    var mineId: Int? = null
    @Expose @SerializedName("event_name")
    var name: String? = null
    @Expose @SerializedName("from_date")
    var fromDate: Long? = null
    @Expose @SerializedName("till_date")
    var toDate: Long? = null
    @Expose @SerializedName("information")
    var details: String? = null
}
