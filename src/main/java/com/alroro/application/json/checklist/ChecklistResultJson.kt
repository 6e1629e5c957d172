package com.alroro.application.json.checklist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The answers for one checklist on one piece of equipment.
 */
class ChecklistResultJson {
    @Expose @SerializedName("checklist_id")
    var checklistId: Int? = null
    @Expose @SerializedName("equipment_id")
    var equipmentId: Int? = null
    @Expose @SerializedName("date_time")
    var dateTime: String? = null
    @Expose @SerializedName("result")
    var result: Array<ChecklistItemJson>? = null
}
