/*
 * Wraps one page of a price list, reading the object key into responseGetPricesObject and has_more
 * into hasMore.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class ResponseGetPrices(
    @SerializedName("object")
    val responseGetPricesObject: String? = null,
    val data: List<Price>? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null,
    val url: String? = null
)
