/*
 * Handles the reply to the subscription request. A 200 passes the body, the new subscription's id,
 * to getSubcriptionById. Any other status ends the payment through finPaiement with the status
 * code as its text, for example "500". A transport failure ends it with the check-your-connection
 * string.
 */
package fr.lorverio.qthdriver.screens.paiement

import fr.lorverio.qthdriver.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The subscription backend answers the id of the new (still unpaid) subscription: read it next. */
fun createAbonnementCallback(activity: PaiementActivity): Callback<String> = object : Callback<String> {
    override fun onResponse(call: Call<String>, response: Response<String>) {
        if (response.code() == 200) {
            activity.getSubcriptionById(response.body()!!)
        } else {
            finPaiement(activity, response.code().toString())
        }
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        finPaiement(activity, activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer))
    }
}
