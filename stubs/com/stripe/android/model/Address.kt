// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

class Address(
    val city: String?,
    val country: String?,
    val line1: String?,
    val line2: String?,
    val postalCode: String?,
    val state: String?
) {
    class Builder {
        private var city: String? = null
        private var country: String? = null
        private var line1: String? = null
        private var line2: String? = null
        private var postalCode: String? = null
        private var state: String? = null

        fun setCity(city: String?) = apply { this.city = city }
        fun setCountry(country: String?) = apply { this.country = country }
        fun setLine1(line1: String?) = apply { this.line1 = line1 }
        fun setLine2(line2: String?) = apply { this.line2 = line2 }
        fun setPostalCode(postalCode: String?) = apply { this.postalCode = postalCode }
        fun setState(state: String?) = apply { this.state = state }
        fun build() = Address(city, country, line1, line2, postalCode, state)
    }
}
