// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** What confirming a payment intent sends: its client secret and an existing or a new payment method. */
class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    private val paymentMethodId: String?,
    private val paymentMethodCreateParams: PaymentMethodCreateParams?,
    private val returnUrl: String?
) {
    fun toParamMap(): Map<String, String> {
        val params = mutableMapOf("client_secret" to clientSecret)
        paymentMethodId?.let { params["payment_method"] = it }
        paymentMethodCreateParams?.toParamMap()?.forEach { (k, v) ->
            params["payment_method_data[${k.substringBefore("[")}]" + k.removePrefix(k.substringBefore("["))] = v
        }
        returnUrl?.let { params["return_url"] = it }
        return params
    }

    /** Shipping details, which the stand-in does not send. */
    class Shipping(address: Address, name: String, carrier: String?, trackingNumber: String?)

    companion object {
        /**
         * mandateDataParams is ignored; the SDK sends it as mandate_data.
         */
        fun createWithPaymentMethodId(
            paymentMethodId: String,
            clientSecret: String,
            mandateDataParams: MandateDataParams? = null
        ) = ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null, null)

        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String,
            returnUrl: String?,
            shipping: Shipping?
        ) = ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams, returnUrl)
    }
}
