/*
 * Holds a Stripe subscription object parsed from JSON by Gson, with snake_case keys mapped onto
 * camelCase properties through @SerializedName. Every property is nullable and defaults to null,
 * so a key missing from the payload, or sent as null, leaves the property null rather than failing
 * the parse. Nested objects go into Items and Metadata, and default_tax_rates stays a raw
 * JsonArray that callers must walk themselves.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

/**
 * The JSON key "object" is renamed to subscriptionObject because object is a Kotlin keyword.
 * Properties typed Any? get whatever generic value Gson builds for them, such as a map, a Double,
 * a String or null, so callers must check the type before casting. As a data class it compares by
 * every property, so two snapshots of the same id that differ in any field are not equal.
 */
data class Subscription(
    val id: String? = null,
    @SerializedName("object")
    val subscriptionObject: String? = null,
    @SerializedName("application_fee_percent")
    val applicationFeePercent: Any? = null,
    @SerializedName("billing_cycle_anchor")
    val billingCycleAnchor: Long? = null,
    @SerializedName("billing_thresholds")
    val billingThresholds: Any? = null,
    @SerializedName("cancel_at")
    val cancelAt: Long? = null,
    @SerializedName("cancel_at_period_end")
    val cancelAtPeriodEnd: Boolean? = null,
    @SerializedName("canceled_at")
    val canceledAt: Long? = null,
    @SerializedName("collection_method")
    val collectionMethod: String? = null,
    val created: Long? = null,
    @SerializedName("current_period_end")
    val currentPeriodEnd: Long? = null,
    @SerializedName("current_period_start")
    val currentPeriodStart: Long? = null,
    val customer: String? = null,
    @SerializedName("days_until_due")
    val daysUntilDue: Any? = null,
    @SerializedName("default_payment_method")
    val defaultPaymentMethod: Any? = null,
    @SerializedName("default_source")
    val defaultSource: Any? = null,
    @SerializedName("default_tax_rates")
    val defaultTaxRates: JsonArray? = null,
    val discount: Any? = null,
    @SerializedName("ended_at")
    val endedAt: Long? = null,
    val items: Items? = null,
    @SerializedName("latest_invoice")
    val latestInvoice: String? = null,
    val livemode: Boolean? = null,
    val metadata: Metadata? = null,
    @SerializedName("next_pending_invoice_item_invoice")
    val nextPendingInvoiceItemInvoice: Any? = null,
    @SerializedName("pause_collection")
    val pauseCollection: Any? = null,
    @SerializedName("pending_invoice_item_interval")
    val pendingInvoiceItemInterval: Any? = null,
    @SerializedName("pending_setup_intent")
    val pendingSetupIntent: Any? = null,
    @SerializedName("pending_update")
    val pendingUpdate: Any? = null,
    val schedule: Any? = null,
    @SerializedName("start_date")
    val startDate: Long? = null,
    val status: String? = null,
    @SerializedName("transfer_data")
    val transferData: Any? = null,
    @SerializedName("trial_end")
    val trialEnd: Any? = null,
    @SerializedName("trial_start")
    val trialStart: Any? = null
)
