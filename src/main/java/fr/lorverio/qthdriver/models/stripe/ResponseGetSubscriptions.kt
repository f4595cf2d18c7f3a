/*
 * Gson fills this holder from one page of a subscription list; absent keys leave fields null.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class ResponseGetSubscriptions(
    @SerializedName("object")
    val responseGetSubscriptionsObject: String? = null,
    val data: List<Subscription>? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null,
    val url: String? = null
)
