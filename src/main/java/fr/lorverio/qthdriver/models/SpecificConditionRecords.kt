/*
 * Gson model for one record: an entry time kept as a raw string and an integer condition type.
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

data class SpecificConditionRecords(
    @SerializedName("entryTime")
    val entryTime: String,
    @SerializedName("specificConditionType")
    val specificConditionType: Int
)
