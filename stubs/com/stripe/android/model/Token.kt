// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see ../Stripe.kt.
package com.stripe.android.model

/** A card token ("tok_..."). */
class Token(val id: String)
