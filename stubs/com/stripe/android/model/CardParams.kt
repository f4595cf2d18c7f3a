// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** The card a token is made from. */
class CardParams(val number: String, val expMonth: Int, val expYear: Int, val cvc: String?) {

    fun toParamMap(): Map<String, String> = mapOf(
        "card[number]" to number,
        "card[exp_month]" to expMonth.toString(),
        "card[exp_year]" to expYear.toString(),
        "card[cvc]" to (cvc ?: "")
    )
}
