/*
 * A separate price record that reads its product from the key productId and its recurrence as
 * Recurring_ instead of Recurring.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class Price_(
    val id: String? = null,
    val active: Boolean? = null,
    val currency: String? = null,
    @SerializedName("productId")
    val productID: String? = null,
    val type: String? = null,
    val unitAmount: Long? = null,
    val recurring: Recurring_? = null
)
