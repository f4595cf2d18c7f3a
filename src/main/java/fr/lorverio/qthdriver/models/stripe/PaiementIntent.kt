/*
 * Holds one Stripe JSON response as a Kotlin value, with Gson filling the single data class below
 * by reflection. Each @SerializedName ties a snake_case JSON key to a camelCase property, while
 * unannotated properties such as charge or status rely on their name already matching the key. The
 * keys follow Stripe's invoice object, plus client_secret and payment_method. Amounts are Longs in
 * the currency's smallest unit, so amount_due 1250 in EUR means 12.50. Timestamps such as created
 * and period_start are Unix seconds.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a null default, so Kotlin also emits a no-argument constructor. Gson uses
 * that constructor, which means a key missing from the JSON leaves its property null rather than
 * failing. Callers must therefore null-check even fields Stripe normally sends. The JSON key
 * "object" is mapped to paiementIntentObject because object is a Kotlin keyword. Properties typed
 * Any? go through Gson's generic adapter, so nested objects arrive as maps and numbers as Double.
 * JsonArray properties keep the raw JSON tree instead.
 */
data class PaiementIntent(
    val id: String? = null,
    @SerializedName("object")
    val paiementIntentObject: String? = null,
    @SerializedName("account_country")
    val accountCountry: String? = null,
    @SerializedName("account_name")
    val accountName: String? = null,
    @SerializedName("account_tax_ids")
    val accountTaxIDS: Any? = null,
    @SerializedName("amount_due")
    val amountDue: Long? = null,
    @SerializedName("amount_paid")
    val amountPaid: Long? = null,
    @SerializedName("amount_remaining")
    val amountRemaining: Long? = null,
    @SerializedName("application_fee_amount")
    val applicationFeeAmount: Any? = null,
    @SerializedName("attempt_count")
    val attemptCount: Long? = null,
    val attempted: Boolean? = null,
    @SerializedName("auto_advance")
    val autoAdvance: Boolean? = null,
    @SerializedName("billing_reason")
    val billingReason: String? = null,
    val charge: String? = null,
    @SerializedName("collection_method")
    val collectionMethod: String? = null,
    val created: Long? = null,
    val currency: String? = null,
    @SerializedName("custom_fields")
    val customFields: Any? = null,
    val customer: String? = null,
    @SerializedName("customer_email")
    val customerEmail: String? = null,
    @SerializedName("customer_name")
    val customerName: String? = null,
    @SerializedName("customer_phone")
    val customerPhone: Any? = null,
    @SerializedName("customer_shipping")
    val customerShipping: Any? = null,
    @SerializedName("customer_tax_exempt")
    val customerTaxExempt: String? = null,
    @SerializedName("customer_tax_ids")
    val customerTaxIDS: JsonArray? = null,
    @SerializedName("default_payment_method")
    val defaultPaymentMethod: Any? = null,
    @SerializedName("default_source")
    val defaultSource: Any? = null,
    @SerializedName("default_tax_rates")
    val defaultTaxRates: JsonArray? = null,
    val description: Any? = null,
    val discount: Any? = null,
    val discounts: JsonArray? = null,
    @SerializedName("due_date")
    val dueDate: Any? = null,
    @SerializedName("ending_balance")
    val endingBalance: Long? = null,
    val footer: Any? = null,
    @SerializedName("hosted_invoice_url")
    val hostedInvoiceURL: String? = null,
    @SerializedName("invoice_pdf")
    val invoicePDF: String? = null,
    val livemode: Boolean? = null,
    val metadata: Metadata? = null,
    @SerializedName("next_payment_attempt")
    val nextPaymentAttempt: Any? = null,
    val number: String? = null,
    val paid: Boolean? = null,
    @SerializedName("payment_intent")
    val paymentIntent: String? = null,
    @SerializedName("period_end")
    val periodEnd: Long? = null,
    @SerializedName("period_start")
    val periodStart: Long? = null,
    @SerializedName("post_payment_credit_notes_amount")
    val postPaymentCreditNotesAmount: Long? = null,
    @SerializedName("pre_payment_credit_notes_amount")
    val prePaymentCreditNotesAmount: Long? = null,
    @SerializedName("receipt_number")
    val receiptNumber: String? = null,
    @SerializedName("starting_balance")
    val startingBalance: Long? = null,
    @SerializedName("statement_descriptor")
    val statementDescriptor: Any? = null,
    val status: String? = null,
    @SerializedName("status_transitions")
    val statusTransitions: StatusTransitions? = null,
    val subscription: String? = null,
    val subtotal: Long? = null,
    val tax: Any? = null,
    val total: Long? = null,
    @SerializedName("total_discount_amounts")
    val totalDiscountAmounts: JsonArray? = null,
    @SerializedName("total_tax_amounts")
    val totalTaxAmounts: JsonArray? = null,
    @SerializedName("transfer_data")
    val transferData: Any? = null,
    @SerializedName("webhooks_delivered_at")
    val webhooksDeliveredAt: Long? = null,
    @SerializedName("client_secret")
    val clientSecret: String? = null,
    @SerializedName("payment_method")
    val paymentMethod: String? = null
)
