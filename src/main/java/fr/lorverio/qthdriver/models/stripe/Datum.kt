/*
 * Models an item object for Gson with nested Price and Metadata, plus a subscription string.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

/**
 * Tax rates stay a raw Gson JsonArray, left for callers to parse.
 */
data class Datum(
    val id: String? = null,
    @SerializedName("object")
    val datumObject: String? = null,
    @SerializedName("billing_thresholds")
    val billingThresholds: Any? = null,
    val created: Long? = null,
    val metadata: Metadata? = null,
    val price: Price? = null,
    val quantity: Long? = null,
    val subscription: String? = null,
    @SerializedName("tax_rates")
    val taxRates: JsonArray? = null
)
