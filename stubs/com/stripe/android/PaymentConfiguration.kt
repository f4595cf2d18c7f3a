// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see Stripe.kt.
package com.stripe.android

import android.content.Context

/**
 * The publishable key the app gives once (init) and every Stripe instance reads back; without one,
 * requests carry an empty key (Stripe itself refuses them, the local server does not check it).
 */
class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        private const val PREFS = "PaymentConfiguration"
        private const val KEY = "key_publishable_key"

        fun init(context: Context, publishableKey: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, publishableKey).apply()
        }

        fun getInstance(context: Context): PaymentConfiguration =
            PaymentConfiguration(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: "")
    }
}
