// Stand-in for the Stripe Android SDK (a billing service, not rebuilt here): only the members the app
// calls. Like the SDK, it sends each call to Stripe's REST API with the publishable key: card tokens,
// payment methods, and the confirmation of a payment intent, whose result comes back to the
// activity's onActivityResult and is read with onPaymentResult. Requests go through
// ServerSetting.interceptor, so tests and the start send them to the local server (stubs/localserver,
// Billing.kt), which confirms no payment unless a test's own call sets that user paid.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.model.Token
import fr.lorverio.qthdriver.network.ServerSetting
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Ignores context and enableLogging, which the SDK uses.
 */
class Stripe(
    context: Context,
    private val publishableKey: String,
    private val stripeAccountId: String?,
    enableLogging: Boolean
) {
    private val client = OkHttpClient.Builder().addInterceptor(ServerSetting.interceptor).build()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun createCardToken(cardParams: CardParams, callback: ApiResultCallback<Token>) {
        post("tokens", cardParams.toParamMap(), callback) { Token(it.getString("id")) }
    }

    fun createPaymentMethod(paymentMethodCreateParams: PaymentMethodCreateParams, callback: ApiResultCallback<PaymentMethod>) {
        post("payment_methods", paymentMethodCreateParams.toParamMap(), callback) { PaymentMethod(it.getString("id")) }
    }

    /**
     * Confirms the payment intent named by the client secret; the outcome reaches
     * activity.onActivityResult(PAYMENT_REQUEST_CODE, ...), as the SDK's own result screen brings it.
     */
    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams, stripeAccountId: String?) {
        val intentId = confirmPaymentIntentParams.clientSecret.substringBefore("_secret_")
        // The stripeAccountId argument of confirmPayment goes unused and the constructor's is
        // sent, unlike the SDK, which sends the argument.
        post("payment_intents/$intentId/confirm", confirmPaymentIntentParams.toParamMap(), object : ApiResultCallback<PaymentIntent> {
            override fun onSuccess(result: PaymentIntent) = deliver(activity, Intent()
                .putExtra(EXTRA_STATUS, result.status?.code).putExtra(EXTRA_ERROR_MESSAGE, result.lastPaymentError?.message))

            override fun onError(e: Exception) = deliver(activity, Intent().putExtra(EXTRA_EXCEPTION, e.message ?: e.toString()))
        }, ::paymentIntent)
    }

    /** Reads a confirmation's result: false when the request code is not the payment one. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val exception = data.getStringExtra(EXTRA_EXCEPTION)
        if (exception != null) {
            callback.onError(Exception(exception))
        } else {
            val error = data.getStringExtra(EXTRA_ERROR_MESSAGE)?.let { PaymentIntent.Error(it) }
            // Rebuilds the intent from the extras, status and error message only, where the SDK
            // fetches the whole payment intent again from the API.
            callback.onSuccess(PaymentIntentResult(PaymentIntent(StripeIntent.Status.fromCode(data.getStringExtra(EXTRA_STATUS)), error)))
        }
        return true
    }

    private fun deliver(activity: Activity, data: Intent) {
        // Calls onActivityResult by reflection with RESULT_OK and no 3-D Secure step, where the
        // SDK starts its own activity to authenticate and relay the result.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
    }

    /** POSTs the form to Stripe's API off the main thread and answers the callback on it. */
    private fun <T> post(path: String, params: Map<String, String>, callback: ApiResultCallback<T>, parse: (JSONObject) -> T) {
        val form = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(API_BASE + path).post(form)
            .header("Authorization", "Bearer $publishableKey")
            .apply { stripeAccountId?.let { header("Stripe-Account", it) } }
            .build()
        Thread {
            val outcome: Result<T> = try {
                client.newCall(request).execute().use { response ->
                    val json = JSONObject(response.body()?.string()?.ifEmpty { null } ?: "{}")
                    val error = json.optJSONObject("error")
                    when {
                        response.isSuccessful -> Result.success(parse(json))
                        // A declined confirmation still gives the payment intent, with its error
                        error?.has("payment_intent") == true -> Result.success(parse(error))
                        else -> Result.failure(Exception(error?.optString("message") ?: "HTTP ${response.code()}"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler.post { outcome.fold({ callback.onSuccess(it) }, { callback.onError(it as Exception) }) }
        }.start()
    }

    /** A payment intent, or a decline error that carries it. */
    private fun paymentIntent(json: JSONObject): PaymentIntent {
        val intent = json.optJSONObject("payment_intent") ?: json
        val error = intent.optJSONObject("last_payment_error")
        return PaymentIntent(
            StripeIntent.Status.fromCode(intent.optString("status")),
            error?.let { PaymentIntent.Error(it.optString("message")) }
        )
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        private const val API_BASE = "https://api.stripe.com/v1/"
        private const val EXTRA_STATUS = "payment_intent_status"
        private const val EXTRA_ERROR_MESSAGE = "last_payment_error_message"
        private const val EXTRA_EXCEPTION = "exception"
    }
}
