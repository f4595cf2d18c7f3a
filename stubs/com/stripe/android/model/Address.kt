// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** A shipping address; the stand-in sends no shipping details, so it keeps none of its fields. */
class Address private constructor() {
    class Builder {
        fun setCity(city: String?) = this
        fun setCountry(country: String?) = this
        fun setLine1(line1: String?) = this
        fun setLine2(line2: String?) = this
        fun setPostalCode(postalCode: String?) = this
        fun setState(state: String?) = this
        /**
         * The SDK's build returns an Address holding every value set.
         */
        fun build() = Address()
    }
}
