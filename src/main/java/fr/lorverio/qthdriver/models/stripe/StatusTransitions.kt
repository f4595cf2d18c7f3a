/*
 * Gson fills these status timestamps from JSON; paid and finalized times arrive as Long numbers.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class StatusTransitions(
    @SerializedName("finalized_at")
    val finalizedAt: Long? = null,
    @SerializedName("marked_uncollectible_at")
    val markedUncollectibleAt: Any? = null,
    @SerializedName("paid_at")
    val paidAt: Long? = null,
    @SerializedName("voided_at")
    val voidedAt: Any? = null
)
