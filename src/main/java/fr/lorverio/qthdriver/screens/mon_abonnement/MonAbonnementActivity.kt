/*
 * Shows the signed-in user's subscription status and lets them cancel it. On creation it runs a
 * chain of three network calls: the product list from StradaApi, then all Stripe customers
 * filtered locally by a metadata userId equal to the user's email, then that customer's active
 * subscriptions for the first product's first price. Each step either starts the next one or ends
 * the chain by dismissing the shared loader and showing a toast or the free-plan view.
 * Cancellation uses the subscription id saved by the last step and redraws the subscribed view
 * from the returned subscription. A broadcast with the action "SetupAbonnementReceiver" reruns the
 * whole chain.
 */
package fr.lorverio.qthdriver.screens.mon_abonnement

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.stripe.ResponseGetCustomers
import fr.lorverio.qthdriver.models.stripe.ResponseGetProductsAndPrice
import fr.lorverio.qthdriver.models.stripe.ResponseGetSubscriptions
import fr.lorverio.qthdriver.models.stripe.Subscription
import fr.lorverio.qthdriver.network.StradaApi
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.network.StripeApi
import fr.lorverio.qthdriver.network.StripeApiFactory
import fr.lorverio.qthdriver.screens.paiement.PaiementActivity
import fr.lorverio.qthdriver.screens.paiement.Utils
import fr.lorverio.qthdriver.utils.Loader

import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MonAbonnementActivity : AppCompatActivity() {

    private lateinit var stradaApi: StradaApi
    private lateinit var stripeApi : StripeApi
    /**
     * Shared loader instance. It is shown before the chain starts and dismissed on every branch
     * that ends it, whether success, empty result or failure.
     */
    var loader: Loader = Loader.getInstance()
    /**
     * Sent as a Bearer token in the Authorization argument of every StripeApi call in this class.
     */
    val stripeSecretKey = Utils.stripeSecretKey

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so both calls
     * always refer to one receiver.
     */
    private val setupAbonnementReceiver = SetupAbonnementReceiver()

    /**
     * Set from the first product's name in getProducts. setProfileAbonne displays it as the plan
     * name, so it must be filled before that runs, which the call chain guarantees.
     */
    private var strNameAbonnment = ""
    /**
     * Stays empty until an active subscription is found. The cancel request sends whatever value
     * it holds when the user confirms.
     */
    var subscritionId = ""

    private lateinit var dialogDesabonner: Dialog
    private lateinit var dialogVotreDemandeEstEnCourDeTraitement: Dialog
    private lateinit var dialogSucessResiliationAbonnement: Dialog

    /**
     * Assigned from the success dialog's own layout. The cancel callback writes the planned
     * cancellation date into it.
     */
    var lblInfoResiliation: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mon_abonnement)

        // The dialogs are only used inside click lambdas, so they need to exist before the first
        // click, not before setupNavigation runs.
        registerSetupAbonnementReceiver()
        initStripeApi()
        initStradaApi()
        setupNavigation()
        initdialogDesabonner()
        initDialogVotreDemandeEstEnCourDeTraitement()
        initDialogSucessResiliationAbonnement()

        loader.show(this)
        // The !! throws if StradaApp.instance is null. The email is the key used later to match
        // the Stripe customer.
        val email = StradaApp.instance!!.user.email
        getProducts(email)
    }

    private fun registerSetupAbonnementReceiver() {
        val intentFilter = IntentFilter("SetupAbonnementReceiver")
        registerReceiver(setupAbonnementReceiver, intentFilter)
    }

    private fun initStripeApi() {
        stripeApi = StripeApiFactory().create()
    }

    private fun initStradaApi() {
        stradaApi = StradaApiFactory().create()
    }

    private fun initdialogDesabonner() {
        dialogDesabonner = Dialog(this)
        dialogDesabonner.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only the Oui and Non buttons close it.
        dialogDesabonner.setCancelable(false)
        dialogDesabonner.setContentView(R.layout.dialog_desabonner)
        dialogDesabonner.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDesabonner.findViewById<Button>(R.id.btnOui).setOnClickListener {
            dialogDesabonner.dismiss()
            dialogVotreDemandeEstEnCourDeTraitement.show()

            // Sends the saved subscription id with the flag true. On success the body must carry
            // currentPeriodEnd and cancelAt, because both are unwrapped with !!.
            stripeApi.annulerAbonnement(subscritionId, true,"Bearer $stripeSecretKey").enqueue(object : Callback<Subscription>{
                override fun onFailure(call: Call<Subscription>, t: Throwable) {
                    dialogVotreDemandeEstEnCourDeTraitement.dismiss()
                    if (t is UnknownHostException) {
                        Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer) , Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@MonAbonnementActivity, t.toString() , Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call<Subscription>, response: Response<Subscription> ) {
                    dialogVotreDemandeEstEnCourDeTraitement.dismiss()
                    // Only exactly 200 counts as success. Any other code shows the generic
                    // connectivity toast, and the progress dialog is already dismissed.
                    if (response.code() == 200) {
                        val subscription = response.body()!!
                        val currentPeriodEnd = subscription.currentPeriodEnd!!
                        // Redraws from the returned subscription. If its cancelAtPeriodEnd is no
                        // longer false, the cancel button hides and the date gets the "Annulation
                        // prévue" prefix.
                        setProfileAbonne(subscription, currentPeriodEnd)

                        // Skipped without error if the label was not found in the success dialog
                        // layout.
                        lblInfoResiliation?.let {
                            it.text = resources.getString(R.string.Votre_demande_de_résiliation_d_abonnement_a_été_mise_en_place_et_sera_effectué_le) +
                                        " "+
                                        convertLongToTime(subscription.cancelAt!!)
                        }
                        dialogSucessResiliationAbonnement.show()

                    } else {
                        Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer) , Toast.LENGTH_LONG).show()
                    }
                }

            })
        }
        // Closing here sends no request and leaves the screen unchanged.
        dialogDesabonner.findViewById<Button>(R.id.btnNon).setOnClickListener {
            dialogDesabonner.dismiss()
        }
    }

    private fun initDialogVotreDemandeEstEnCourDeTraitement() {
        val dialogBuilder = AlertDialog.Builder(this)
        val layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_votre_demande_est_en_cours_de_traitement, null)
        dialogBuilder.setView(layoutView)
        dialogVotreDemandeEstEnCourDeTraitement = dialogBuilder.create()

        dialogVotreDemandeEstEnCourDeTraitement.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogVotreDemandeEstEnCourDeTraitement.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable. It is dismissed only by the cancel callback, in both onFailure and
        // onResponse, so it blocks the screen while the request runs.
        dialogVotreDemandeEstEnCourDeTraitement.setCancelable(false)
    }

    private fun initDialogSucessResiliationAbonnement() {
        val dialogBuilder = AlertDialog.Builder(this)
        val layoutView = LayoutInflater.from(this).inflate(R.layout.dialog_resiliation_d_abonnement, null)
        dialogBuilder.setView(layoutView)
        dialogSucessResiliationAbonnement = dialogBuilder.create()

        dialogSucessResiliationAbonnement.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogSucessResiliationAbonnement.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // The lookups run on the inflated dialog view, not on the activity, because these ids live
        // in the dialog layout.
        with(layoutView) {
            lblInfoResiliation = findViewById(R.id.lblInfoResiliation)
            findViewById<Button>(R.id.btnRetour).setOnClickListener {
                dialogSucessResiliationAbonnement.dismiss()
            }
        }
    }

    private fun setupNavigation() {
        // Visible only after setProfileAbonne has found that cancellation is not yet scheduled.
        findViewById<Button>(R.id.btnResilierMonAbonnement).setOnClickListener {
            dialogDesabonner.show()
        }
        findViewById<Button>(R.id.btnMAbonner).setOnClickListener {
            val intent = Intent(this, PaiementActivity::class.java)
            startActivity(intent)

        }
        findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener { onBackPressed() }
    }

    private fun getProducts(email: String) {
        stradaApi.getStripeProductsList().enqueue(object : Callback<List<ResponseGetProductsAndPrice>>{
            override fun onFailure(call: Call<List<ResponseGetProductsAndPrice>>, t: Throwable) {
                loader.dismiss()
                Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<List<ResponseGetProductsAndPrice>>,
                response: Response<List<ResponseGetProductsAndPrice>>
            ) {
                // Each non-success branch below ends the chain, so each one must dismiss the
                // loader itself.
                if (response.code() == 200) {
                    val products = response.body()!!
                    if (products.isNotEmpty()) {
                        // Only the first product and its first price are used. With two products,
                        // for example, the second is ignored.
                        val prices = products[0].prices
                        if ( prices != null && prices.isNotEmpty() ) {
                            // The name is unwrapped with !!, so a product without a name throws
                            // here instead of showing a toast.
                            strNameAbonnment = products[0].name!!
                            val priceId = prices[0].id!!
                            getCustomersByEmail(email, priceId)
                        } else {
                            loader.dismiss()
                            Toast.makeText(this@MonAbonnementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        loader.dismiss()
                        Toast.makeText(this@MonAbonnementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                    }
                } else {
                    loader.dismiss()
                    // Shows the raw status code, for example "500", rather than a translated
                    // message.
                    Toast.makeText(this@MonAbonnementActivity, response.code().toString(), Toast.LENGTH_LONG).show()
                }

            }

        })
    }

    private fun getCustomersByEmail(email: String, priceId: String) {
        // Fetches customers in one unfiltered call. Matching to the user happens locally in
        // onResponse.
        stripeApi.getAllCustomers("Bearer $stripeSecretKey").enqueue(object : Callback<ResponseGetCustomers> {
            override fun onFailure(call: Call<ResponseGetCustomers>, t: Throwable) {
                loader.dismiss()
                if (t is UnknownHostException) {
                    Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer) , Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@MonAbonnementActivity, t.toString() , Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(
                call: Call<ResponseGetCustomers>,
                response: Response<ResponseGetCustomers>
            ) {
                if (response.code() == 200) {
                    // A customer matches when the string form of its metadata userId equals the
                    // email. If several match, the first in response order is used; if none match,
                    // the user is shown as not subscribed.
                    response.body()!!.let { responseCustomers ->
                        val result = responseCustomers.data!!.filter { customer ->
                            customer.metadata != null && customer.metadata.containsKey("userId") && customer.metadata["userId"].toString() == email
                        }
                        if (result.isNotEmpty()) {
                            val customerId = result[0].id!!
                            getSubcriptionsActiveByCustomer(customerId, priceId)
                        } else {
                            loader.dismiss()
                            // A missing customer is treated as a free plan, not as an error.
                            setProfileNonAbonne()
                        }
                    }
                } else {
                    loader.dismiss()
                    Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun getSubcriptionsActiveByCustomer(customerId: String, priceID: String) {

        // Filters by status "active", the chosen price and the customer. Only the first returned
        // subscription is used.
        stripeApi.getSubscritionsActiveByCustomer("active", priceID, customerId, "Bearer $stripeSecretKey").enqueue(object : Callback<ResponseGetSubscriptions>{
            override fun onFailure(call: Call<ResponseGetSubscriptions>, t: Throwable) {
                loader.dismiss()
                if (t is UnknownHostException) {
                    Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer) , Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@MonAbonnementActivity, t.toString() , Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(
                call: Call<ResponseGetSubscriptions>,
                response: Response<ResponseGetSubscriptions>
            ) {
                if (response.code() == 200) {
                    response.body()!!.let { responseSubscriptions ->
                        val data = responseSubscriptions.data!!
                        if (data.isNotEmpty()) {
                            // The loader is dismissed before rendering because this branch ends
                            // the chain successfully.
                            loader.dismiss()
                            val subscription = data[0]
                            val currentPeriodEnd = data[0].currentPeriodEnd!!
                            setProfileAbonne(subscription ,currentPeriodEnd)

                            // Saved for the cancel button's request. It is set after
                            // setProfileAbonne has already made that button visible.
                            subscritionId = data[0].id!!
                        } else {
                            loader.dismiss()
                            setProfileNonAbonne()
                        }
                    }
                } else {
                    loader.dismiss()
                    Toast.makeText(this@MonAbonnementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                }

            }
        })
    }

    /**
     * Free-plan view: hides the next-due label and text and the cancel button, and shows the
     * subscribe button.
     */
    private fun setProfileNonAbonne() {
        findViewById<TextView>(R.id.lblTypeAbonnement).text = resources.getString(R.string.Abonnement_Gratuit)
        findViewById<TextView>(R.id.lblProchaineEcheance).text = ""

        findViewById<TextView>(R.id.lblProchaineEcheance).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.txtProchaineEcheance).visibility = View.GONE
        findViewById<Button>(R.id.btnResilierMonAbonnement).visibility = View.GONE
        findViewById<Button>(R.id.btnMAbonner).visibility = View.VISIBLE
    }

    /**
     * currentPeriodEnd is in seconds and is passed to convertLongToTime, which formats it as
     * dd/MM/yyyy.
     */
    internal fun setProfileAbonne(subscription : Subscription, currentPeriodEnd : Long) {
        findViewById<TextView>(R.id.lblProchaineEcheance).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.txtProchaineEcheance).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnMAbonner).visibility = View.GONE

        var strProchaineEcheance = convertLongToTime(currentPeriodEnd)
        findViewById<TextView>(R.id.lblTypeAbonnement).text = strNameAbonnment

        // Comparing with false sends a null cancelAtPeriodEnd to the else branch, so a null value
        // is shown as a scheduled cancellation.
        if (subscription.cancelAtPeriodEnd == false) {
            findViewById<Button>(R.id.btnResilierMonAbonnement).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btnResilierMonAbonnement).visibility = View.GONE
            strProchaineEcheance = resources.getString(R.string.Annulation_prévue) +" "+ strProchaineEcheance
        }

        findViewById<TextView>(R.id.lblProchaineEcheance).text =  strProchaineEcheance
    }

    // The timestamp is given in seconds
    fun convertLongToTime(time: Long): String {
        val date = Date()
        // Converts seconds to the milliseconds Date expects. For example, 86400 becomes 86400000.
        date.time = time * 1000
        // Locale.FRANCE sets only the formatting locale. The time zone is the device default, so
        // the day shown can differ across zones for the same timestamp.
        return SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(date)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate. Without it the receiver would stay registered
        // after the activity is destroyed.
        unregisterReceiver(setupAbonnementReceiver)
    }

    /**
     * An inner class so it can reach the activity's loader and getProducts.
     */
    inner class SetupAbonnementReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Dismisses before showing, then reruns the chain from the product fetch. Any sender
            // of the action makes the screen reload the subscription state.
            loader.dismiss()
            loader.show(this@MonAbonnementActivity)
            val email = StradaApp.instance!!.user.email
            getProducts(email)
        }
    }
}
