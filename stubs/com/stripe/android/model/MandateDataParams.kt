// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** Mandate data for payment methods that need one (not cards); the app passes none. */
class MandateDataParams
