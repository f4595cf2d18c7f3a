// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see Stripe.kt.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

/** What a payment confirmation gives back: the payment intent as Stripe left it. */
class PaymentIntentResult(val intent: PaymentIntent)
