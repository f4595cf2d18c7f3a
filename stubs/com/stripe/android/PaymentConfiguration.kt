// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see Stripe.kt.
package com.stripe.android

import android.content.Context

/**
 * The publishable key every Stripe instance reads. The app gives none (it calls no init), so
 * requests carry an empty key (Stripe itself refuses them, the local server does not check it).
 */
class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        /**
         * Always an empty key; Stripe's throws when init was never called.
         */
        fun getInstance(context: Context): PaymentConfiguration = PaymentConfiguration("")
    }
}
