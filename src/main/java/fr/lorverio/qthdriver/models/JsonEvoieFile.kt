/*
 * Describes the top-level layout of a JSON document, binding each of its five keys to a typed
 * section when Gson deserializes it.
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

data class JsonEvoieFile(
    @SerializedName("cardIdentification")
    val cardIdentification: CardIdentification,
    @SerializedName("cardDriverActivity")
    val cardDriverActivity: CardDriverActivity,
    @SerializedName("cardVehiclesUsed")
    val cardVehiclesUsed: CardVehiclesUsed,
    @SerializedName("CardDownload")
    val CardDownload: CardDownload,
    @SerializedName("Identification")
    val Identification: Identification
)
