// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** A card payment method to create. */
class PaymentMethodCreateParams private constructor(private val card: Card) {

    fun toParamMap(): Map<String, String> = mapOf(
        "type" to "card",
        "card[number]" to (card.number ?: ""),
        "card[exp_month]" to card.expiryMonth.toString(),
        "card[exp_year]" to card.expiryYear.toString(),
        "card[cvc]" to (card.cvc ?: "")
    )

    class Card(val number: String?, val expiryMonth: Int?, val expiryYear: Int?, val cvc: String?) {

        class Builder {
            private var number: String? = null
            private var expiryMonth: Int? = null
            private var expiryYear: Int? = null
            private var cvc: String? = null

            fun setNumber(number: String?) = apply { this.number = number }
            fun setExpiryMonth(expiryMonth: Int?) = apply { this.expiryMonth = expiryMonth }
            fun setExpiryYear(expiryYear: Int?) = apply { this.expiryYear = expiryYear }
            fun setCvc(cvc: String?) = apply { this.cvc = cvc }
            fun build() = Card(number, expiryMonth, expiryYear, cvc)
        }
    }

    companion object {
        /**
         * Takes only the card; the SDK's create also accepts billing details and metadata.
         */
        fun create(card: Card) = PaymentMethodCreateParams(card)
    }
}
