/*
 * Reads the subscription that was fetched. Only a 200 whose body carries a latest invoice id goes
 * on to getInvoiceById. A missing body or invoice ends the payment with the status code, so a 200
 * without an invoice shows "200". A transport failure shows the connection message.
 */
package fr.lorverio.qthdriver.screens.paiement

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.stripe.Subscription
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The new subscription's latest invoice holds the payment intent to confirm. */
fun getSubcriptionByIdCallback(activity: PaiementActivity): Callback<Subscription> = object : Callback<Subscription> {
    override fun onResponse(call: Call<Subscription>, response: Response<Subscription>) {
        val invoiceId = response.body()?.latestInvoice
        if (response.code() == 200 && invoiceId != null) {
            activity.getInvoiceById(invoiceId)
        } else {
            finPaiement(activity, response.code().toString())
        }
    }

    override fun onFailure(call: Call<Subscription>, t: Throwable) {
        finPaiement(activity, activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer))
    }
}
