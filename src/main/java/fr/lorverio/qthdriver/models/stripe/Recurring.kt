/*
 * Describes a price's recurrence settings as decoded by Gson, mapping snake_case JSON keys onto
 * camelCase fields.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

/**
 * The Any? fields accept any JSON value.
 */
data class Recurring(
    @SerializedName("aggregate_usage")
    val aggregateUsage: Any? = null,
    val interval: String? = null,
    @SerializedName("interval_count")
    val intervalCount: Long? = null,
    @SerializedName("trial_period_days")
    val trialPeriodDays: Any? = null,
    @SerializedName("usage_type")
    val usageType: String? = null
)
