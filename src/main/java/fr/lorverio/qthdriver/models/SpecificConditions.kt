/*
 * Gson wrapper holding the list of SpecificConditionRecords found under the key
 * specificConditionRecords.
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

data class SpecificConditions(
    @SerializedName("specificConditionRecords")
    val specificConditionRecords: List<SpecificConditionRecords>
)
