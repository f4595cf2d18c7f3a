/*
 * Models a customer's invoice settings for Gson, every field left untyped as nullable Any.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class InvoiceSettings(
    @SerializedName("custom_fields")
    val customFields: Any? = null,
    @SerializedName("default_payment_method")
    val defaultPaymentMethod: Any? = null,
    val footer: Any? = null
)
