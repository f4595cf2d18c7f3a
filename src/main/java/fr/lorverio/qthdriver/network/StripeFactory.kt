/*
 * Creates a Stripe SDK client from the publishable key held by PaymentConfiguration, which must be
 * initialised beforehand. The optional connected account id and the logging flag are passed
 * through as given.
 */
package fr.lorverio.qthdriver.network

import android.content.Context
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe

class StripeFactory(
    private val context: Context,
    private val stripeAccountId: String? = null,
    private val enableLogging: Boolean = true
) {
    fun create(): Stripe {
        return Stripe(
            context,
            PaymentConfiguration.getInstance(context).publishableKey,
            stripeAccountId,
            enableLogging
        )
    }
}
