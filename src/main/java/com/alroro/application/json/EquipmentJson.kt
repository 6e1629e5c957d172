/*
 * Holds one equipment record for Gson, each property filled from the JSON key in its
 * SerializedName. The setters are private, so code outside the class can read these values but not
 * assign them.
 */
package com.alroro.application.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EquipmentJson {
    @Expose @SerializedName("id")
    var id: Int? = null
        private set
    @Expose @SerializedName("mine_id")
    var mineId: Int? = null
        private set
    @Expose @SerializedName("ulin")
    var name: String? = null
        private set
    @Expose @SerializedName("make")
    var make: String? = null
        private set
    @Expose @SerializedName("model")
    var model: String? = null
        private set
}
