// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** A payment intent as a confirmation returns it; lastPaymentError tells why a payment failed. */
class PaymentIntent(val status: StripeIntent.Status?, val lastPaymentError: Error?) : StripeIntent {

    /**
     * Holds only the message; the SDK's Error also has code and type.
     */
    class Error(val message: String?)
}
