// Stand-in for the Stripe Android SDK (a billing service, not rebuilt): see Stripe.kt.
package com.stripe.android

/** The answer of one of Stripe's asynchronous calls, delivered on the main thread. */
interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
