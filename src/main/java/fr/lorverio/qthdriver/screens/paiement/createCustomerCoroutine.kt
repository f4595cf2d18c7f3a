/*
 * Starts the payment chain and holds its common way out. The coroutine posts the form's fields as
 * JSON, waits for the reply without blocking the thread and hands a 200 body to
 * createPaymentMethod. Other statuses and exceptions go to finPaiement, which the other payment
 * callbacks also call to remove the blur and the loading dialog and show their message.
 */
package fr.lorverio.qthdriver.screens.paiement

import android.widget.Toast
import com.google.gson.JsonObject
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.User
import kotlinx.android.synthetic.main.activity_paiement.blurView
import retrofit2.awaitResponse

/**
 * Creates the Stripe customer of the payment form through the subscription backend (its metadata
 * userId is the e-mail the screens look customers up by), then goes on with the card's payment
 * method. Runs on the main thread; the request itself does not block it.
 */
suspend fun createCustomerCoroutine(activity: PaiementActivity, user: User, name: String, email: String, country: String, countryCode: String) {
    val json = JsonObject()
    json.addProperty("name", name)
    json.addProperty("email", email)
    json.addProperty("userId", email)
    json.addProperty("driverId", user.cardNumber)
    json.addProperty("country", country)
    json.addProperty("countryCode", countryCode)
    try {
        // awaitResponse suspends until the call completes. A non-2xx status still returns a
        // Response, and a transport failure throws. Because createPaymentMethod runs inside this
        // try, anything it throws is also shown as the connection message.
        val response = activity.stradaApi.createCustomer(json).awaitResponse()
        if (response.code() == 200) {
            activity.createPaymentMethod(response.body()!!)
        } else {
            finPaiement(activity, response.code().toString())
        }
    } catch (e: Exception) {
        finPaiement(activity, activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer))
    }
}

/** Stops the payment: the form is usable again and the message tells why. */
internal fun finPaiement(activity: PaiementActivity, message: String?) {
    activity.blurView.setBlurEnabled(false)
    activity.dialogLoading.dismiss()
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}
