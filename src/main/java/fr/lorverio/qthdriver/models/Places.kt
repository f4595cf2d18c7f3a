/*
 * Gson model holding the object found under the JSON key cardPlaceDailyWorkPeriod.
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

data class Places(
    @SerializedName("cardPlaceDailyWorkPeriod")
    val cardPlaceDailyWorkPeriod: CardPlaceDailyWorkPeriod

)
