// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** A payment method ("pm_..."). */
class PaymentMethod(val id: String?)
