/*
 * Models a customer JSON object for Gson, with snake_case keys mapped to camelCase properties
 * through @SerializedName and nested invoice settings held in InvoiceSettings.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so keys Gson does not find stay null; the key
 * object is renamed because object is a Kotlin keyword.
 */
data class Customer(
    val id: String? = null,
    @SerializedName("object")
    val customerObject: String? = null,
    val address: Any? = null,
    val balance: Long? = null,
    val created: Long? = null,
    val currency: String? = null,
    @SerializedName("default_source")
    val defaultSource: Any? = null,
    val delinquent: Boolean? = null,
    val description: Any? = null,
    val discount: Any? = null,
    val email: Any? = null,
    @SerializedName("invoice_prefix")
    val invoicePrefix: String? = null,
    @SerializedName("invoice_settings")
    val invoiceSettings: InvoiceSettings? = null,
    val livemode: Boolean? = null,
    val metadata: Map<String,Any>? = null,
    val name: String? = null,
    @SerializedName("next_invoice_sequence")
    val nextInvoiceSequence: Long? = null,
    val phone: Any? = null,
    val shipping: Any? = null,
    @SerializedName("tax_exempt")
    val taxExempt: String? = null
)
