// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

interface StripeIntent {
    /** A payment intent's status as Stripe's API spells it. */
    enum class Status(val code: String) {
        Canceled("canceled"),
        Processing("processing"),
        RequiresAction("requires_action"),
        RequiresConfirmation("requires_confirmation"),
        RequiresPaymentMethod("requires_payment_method"),
        Succeeded("succeeded");

        companion object {
            /**
             * Lacks the SDK's RequiresCapture, so "requires_capture" gives null here.
             */
            fun fromCode(code: String?): Status? = values().firstOrNull { it.code == code }
        }
    }
}
