/*
 * Collects an email, account name, country and card, checks them, and then runs a chain of
 * asynchronous steps. The steps are: tokenize the card, find or create the customer, create,
 * attach and default a payment method, look up the product price, check for an active subscription
 * and create one. Each step starts the next only from its own success callback, so the order is
 * fixed by the callbacks and not by a caller. The blur and the loading dialog are shown once
 * before the chain starts. Whichever branch ends the chain must disable the blur, dismiss the
 * dialog and show a toast, which hands the form back to the user. Payment confirmations return
 * through onActivityResult into the shared Stripe instance.
 */
package fr.lorverio.qthdriver.screens.paiement

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.google.gson.JsonObject
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.Address
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.MandateDataParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.Token
import com.ybs.countrypicker.CountryPicker
import com.ybs.countrypicker.CountryPickerListener

import eightbitlab.com.blurview.RenderScriptBlur

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.stripe.Invoice
import fr.lorverio.qthdriver.models.stripe.PaiementIntent
import fr.lorverio.qthdriver.models.stripe.ResponseGetCustomers
import fr.lorverio.qthdriver.models.stripe.ResponseGetPrices
import fr.lorverio.qthdriver.models.stripe.ResponseGetProductsAndPrice
import fr.lorverio.qthdriver.models.stripe.ResponseGetSubscriptions
import fr.lorverio.qthdriver.network.BackendApi
import fr.lorverio.qthdriver.network.BackendApiFactory
import fr.lorverio.qthdriver.network.StradaApi
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.network.StripeApi
import fr.lorverio.qthdriver.network.StripeApiFactory
import fr.lorverio.qthdriver.network.StripeFactory
import fr.lorverio.qthdriver.utils.cardlib.Validation

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.android.synthetic.main.activity_paiement.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaiementActivity : AppCompatActivity() {

    /**
     * Created in onCreate and shared by tokenization, payment-method creation, confirmPayment and
     * onPaymentResult, so it must exist before any activity result can arrive.
     */
    private lateinit var stripe : Stripe
    /**
     * Non-cancelable. While it is showing, onBackPressed ignores back, so a running chain cannot
     * be left half done by the back button.
     */
    lateinit var dialogLoading : Dialog
    /**
     * Configured like dialogLoading. In this class it is only read in onBackPressed, where its
     * showing state also blocks back.
     */
    lateinit var dialogPaiementEffectue : Dialog
    /**
     * Sent with every stripeApi call as the header value "Bearer " followed by this key.
     */
    private val stripeSecretKey = Utils.stripeSecretKey
    private lateinit var backendApi : BackendApi
    private lateinit var stripeApi: StripeApi
    lateinit var stradaApi : StradaApi
    /**
     * Starts as "FR" and is replaced by the code chosen in the country picker. pressBtnPayer
     * copies it at the moment of the press.
     */
    var countryCode : String = "FR"

    /**
     * The order matters. The Stripe and Retrofit clients and both dialogs are built before
     * getInitAmount, because its non-200 branch dismisses dialogLoading and it calls stradaApi,
     * and both lateinit fields must be set by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paiement)

        initStripe()
        initBackendApi()
        initStripeApi()
        initStradaApi()
        initDialogLoading()
        initDialogPaiementEffectue()
        startEnterAnimation()
        setupLblConditionDeVente()
        initEmail()
        getInitAmount()
    }

    private fun initBackendApi() {
        backendApi = BackendApiFactory(this).create()
    }

    private fun initStripeApi() {
        stripeApi = StripeApiFactory().create()
    }

    private fun initStradaApi() {
        stradaApi = StradaApiFactory().create()
    }

    private fun initStripe() {
        stripe = StripeFactory(this, null).create()
    }

    /**
     * Shows the blur and the loading dialog, then starts createPaymentIntent with the fixed
     * country "us", the companion SHIPPING details and the given stripeAccountId.
     */
    private fun createAndConfirmPaymentIntent(
        country: String,
        paymentMethodCreateParams: PaymentMethodCreateParams,
        shippingDetails: ConfirmPaymentIntentParams.Shipping? = null,
        stripeAccountId: String? = null,
        existingPaymentMethodId: String? = null,
        mandateDataParams: MandateDataParams? = null
    ) {

        blurView()
        dialogLoading.show()
        createPaymentIntent(
            "us",
            paymentMethodCreateParams,
            SHIPPING,
            stripeAccountId
        )

    }

    private fun createPaymentIntent(
        country: String,
        paymentMethodCreateParams: PaymentMethodCreateParams,
        shippingDetails: ConfirmPaymentIntentParams.Shipping? = null,
        stripeAccountId: String? = null,
        existingPaymentMethodId: String? = null,
        mandateDataParams: MandateDataParams? = null
    ) {
        // The request body holds a single "country" entry.
        val json = mutableMapOf(
            "country" to country
        )
        val httpCall = backendApi.createPaymentIntent(json)
        httpCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                resp: Response<ResponseBody>
            ) {
                // Only an exact 200 counts as success. Any other status, including other 2xx
                // codes, ends the flow with the numeric code shown as a toast.
                when {
                    resp.code() == 200 -> {
                        // This try covers a null body (through !!), text that is not JSON, a
                        // missing "secret" key, and the requireNotNull inside
                        // confirmPaymentIntent. All of them end in the same cleanup, with the
                        // exception message shown.
                        try {
                            val responseData = resp.body()!!.string()
                            val responseJson = JSONObject(responseData)
                            confirmPaymentIntent(
                                responseJson,
                                paymentMethodCreateParams,
                                shippingDetails,
                                stripeAccountId,
                                existingPaymentMethodId,
                                mandateDataParams
                            )
                        } catch (e: Exception) {
                            dialogLoading.dismiss()
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                            blurView.setBlurEnabled(false)
                        }
                    }
                    else -> {
                        dialogLoading.dismiss()
                        Toast.makeText(applicationContext, "${resp.code()}", Toast.LENGTH_LONG).show()
                        blurView.setBlurEnabled(false)
                    }
                }
            }

            // Transport failures such as no route or a timeout arrive here instead of onResponse.
            // They get the same cleanup, with the throwable's message.
            override fun onFailure(
                call: Call<ResponseBody>,
                error: Throwable
            ) {
                dialogLoading.dismiss()
                blurView.setBlurEnabled(false)
                Toast.makeText(applicationContext, error.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Builds confirmation parameters from the "secret" value in the backend reply. It runs inside
     * the caller's try, so an exception here is turned into a toast there.
     */
    private fun confirmPaymentIntent(
        responseData: JSONObject,
        params: PaymentMethodCreateParams?,
        shippingDetails: ConfirmPaymentIntentParams.Shipping?,
        stripeAccountId: String?,
        existingPaymentMethodId: String?,
        mandateDataParams: MandateDataParams?
    ) {
        val secret = responseData.getString("secret")
        // An existing payment method id takes precedence over create params. If both are null,
        // confirmParams is null and requireNotNull below throws IllegalArgumentException.
        val confirmParams = when {
            existingPaymentMethodId != null -> {
                // Create the confirm params from the pm_ ID.
                ConfirmPaymentIntentParams
                    .createWithPaymentMethodId(
                        paymentMethodId = existingPaymentMethodId,
                        clientSecret = secret,
                        mandateDataParams = mandateDataParams
                    )
            }
            else -> {
                // Create the confirm params from the params object and secret.
                params?.let {
                    ConfirmPaymentIntentParams
                        .createWithPaymentMethodCreateParams(
                            paymentMethodCreateParams = it,
                            clientSecret = secret,
                            returnUrl = "example://return_url",
                            shipping = shippingDetails
                        )
                }
            }
        }

        // Starts confirmation through the Stripe SDK. The outcome comes back in onActivityResult
        // and not as a return value.
        stripe.confirmPayment(this, requireNotNull(confirmParams), stripeAccountId)
    }

    /**
     * Builds the terms sentence with a clickable link. The link is inserted as an HTML anchor and
     * converted to spans, and LinkMovementMethod makes the span respond to taps.
     */
    private fun setupLblConditionDeVente() {
        val acceptConditionsFormat = resources.getString(R.string.J_ai_pris_connaissance_et_j_accepte_les_Conditions_Générales_de_Vente);
        val clickLabel = resources.getString(R.string.les_Conditions_Générales_de_Vente)
        val html = "<a href=\"https://www.company.example/cgv\">$clickLabel</a>"
        // The anchor replaces the first format specifier in the localized sentence. A sentence
        // without a specifier would drop the link.
        val txt = String.format(acceptConditionsFormat, html)
        lblConditionDeVente.text = HtmlCompat.fromHtml(txt, HtmlCompat.FROM_HTML_MODE_LEGACY)
        lblConditionDeVente.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Pre-fills the email from the app's current user. Any exception, such as a null app instance
     * hitting !!, is swallowed and leaves the field as it was.
     */
    private fun initEmail() {
        try {
            val user = StradaApp.getInstance()!!.user
            txtEmail.setText(user.email)

        } catch (e : Exception) {
            
        }
    }

    /**
     * Shows the first price of the first product returned by the backend, together with that
     * product's name. An empty list, null prices or an empty price list each give the same "pas de
     * produit" toast.
     */
    private fun getInitAmount() {
        stradaApi.getStripeProductsList().enqueue(
            object : Callback<List<ResponseGetProductsAndPrice>> {
                override fun onResponse(
                    call: Call<List<ResponseGetProductsAndPrice>>,
                    response: Response<List<ResponseGetProductsAndPrice>>
                ) {
                    if (response.code() == 200) {
                        val productList = response.body()!!
                        if (productList.isNotEmpty()) {

                            if (productList[0].prices != null) {
                                if (productList[0].prices!!.isNotEmpty()) {
                                    // unitAmount is in hundredths and is divided as a Float. For
                                    // example 999 becomes 9.99 and prints "9.99", while 1000
                                    // prints "10.0". A null unitAmount throws through !!.
                                    lblUnitAmount.text = (productList[0].prices!![0].unitAmount!! / 100.0f).toString()
                                    lblDescription.text = productList[0].name

                                } else {
                                    Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // A non-200 status clears the blur and the loading dialog just as the
                        // payment chain does, then shows the status code.
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(
                            this@PaiementActivity,
                            response.code().toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Only a toast is shown here. No dialog or blur is touched, since none is shown
                // during the initial load.
                override fun onFailure(call: Call<List<ResponseGetProductsAndPrice>>, t: Throwable) {
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Builds the loading dialog once for reuse. The transparent window background lets the
     * layout's own shape show through, DialogSlide animates it, and setCancelable(false) keeps
     * outside taps and back from closing it.
     */
    private fun initDialogLoading() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_loading_paiement, null))
        dialogLoading = dialogBuilder.create()
        dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE) //for hiding title
        dialogLoading.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //for rounded corners
        dialogLoading.window!!.attributes.windowAnimations = R.style.DialogSlide
        dialogLoading.setCancelable(false)
    }

    /**
     * Built the same way as the loading dialog, from the success layout, and also non-cancelable.
     */
    private fun initDialogPaiementEffectue() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_paiement_effectue, null))
        dialogPaiementEffectue = dialogBuilder.create()
        dialogPaiementEffectue.requestWindowFeature(Window.FEATURE_NO_TITLE) //for hiding title
        dialogPaiementEffectue.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) //for rounded corners
        dialogPaiementEffectue.window!!.attributes.windowAnimations = R.style.DialogSlide
        dialogPaiementEffectue.setCancelable(false)
    }

    fun pressBtnBack(view: View) {
        finish()
    }

    /**
     * Click handler for the pay button. Every check is evaluated first. If all pass and a network
     * transport exists, the blur and loading dialog are shown and the chain starts with card
     * tokenization.
     */
    fun pressBtnPayer(view: View) {
        val email = txtEmail.text.toString()
        val nomCompte = txtNom.text.toString()
        val pays = txtPays.text.toString()
        // Local snapshot, so a country picked while the chain runs does not change the value
        // passed down.
        val countryCode = countryCode
        val isEmailNotEmpty = Validation.isNotEmpty(email)
        val isNomNotEmpty = Validation.isNotEmpty(nomCompte)
        val isEmailValide = Validation.isEmailValide(email)
        val isPaysNotEmpty = Validation.isNotEmpty(pays)
        val isCartNumberValide = cardInputWidget.validateCardNumber()
        val isValidateDateExpiration = cardInputWidget.validateDateExpiration()
        val isValideCvc = cardInputWidget.validateCvc()
        val isCheckConditionGeneraleChecked = checkConditionGeneral.isChecked()

        if (isEmailNotEmpty && isEmailValide && isNomNotEmpty && isPaysNotEmpty
            && isCartNumberValide && isValidateDateExpiration && isValideCvc && isCheckConditionGeneraleChecked
        ) {
            if (isInternetAvailable(this)) {
                blurView()
                dialogLoading.show()
                // The three card checks have passed, so the widget is expected to give parameters
                // here. A null would throw through !!.
                val cardParams = cardInputWidget.cardParams!!
                createCardToken(cardParams, email, nomCompte, pays, countryCode)
            } else {
                Toast.makeText(this, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
            }
        } else {
            // Only the first failing check gives a toast, in this priority: email empty, email
            // format, name, card number, expiry, CVC, country, terms. For example, an empty email
            // together with an unchecked box shows only the email message.
            if (isEmailNotEmpty.not()) {
                Toast.makeText(this, resources.getString(R.string.veuillez_saisir_votre_adresse_mail), Toast.LENGTH_LONG).show()
            } else if (!isEmailValide) {
                Toast.makeText(this, resources.getString(R.string.format_email_incorrecte), Toast.LENGTH_LONG).show()
            } else if (isNomNotEmpty.not()) {
                Toast.makeText(this, resources.getString(R.string.veuillez_saisir_votre_nom_complet), Toast.LENGTH_LONG).show()
            }  else if (!isCartNumberValide) {
                Toast.makeText(this, resources.getString(R.string.le_numero_de_carte_est_invalide), Toast.LENGTH_LONG).show()
            } else if (!isValidateDateExpiration) {
                Toast.makeText(this, resources.getString(R.string.la_date_d_expiration_est_invalide), Toast.LENGTH_LONG).show()
            } else if (!isValideCvc) {
                Toast.makeText(this, resources.getString(R.string.le_cvc_est_invalid), Toast.LENGTH_LONG).show()
            } else if (isPaysNotEmpty.not()) {
                Toast.makeText(this, resources.getString(R.string.veuillez_renseigner_votre_pays), Toast.LENGTH_LONG).show()
            } else if (!isCheckConditionGeneraleChecked) {
                Toast.makeText(this, resources.getString(R.string.veuillez_accepter_les_Conditions_Générales_de_Vente), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * First step of the chain. The Stripe SDK tokenizes the card. Success moves on to the customer
     * lookup with the form values, and an error ends the chain with the exception message.
     */
    private fun createCardToken(
        cardParams: CardParams,
        email: String,
        name: String,
        country: String,
        countryCode: String
    ) {
        stripe.createCardToken(

            cardParams,
            callback = object : ApiResultCallback<Token> {
                override fun onSuccess(result: Token) {
                    getCustomersByEmail(email, name, country, countryCode)
                }

                override fun onError(e: Exception) {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, e.message, Toast.LENGTH_LONG)
                        .show()
                }
            })
    }

    /**
     * Finds a customer whose metadata "userId" equals the email. A match goes on to
     * createPaymentMethod, and no match goes to createCustomer. Only the customers in this single
     * response are searched.
     */
    private fun getCustomersByEmail(email: String, name: String, country: String, countryCode: String) {
        stripeApi.getAllCustomers("Bearer $stripeSecretKey").enqueue(object : Callback<ResponseGetCustomers> {
                override fun onResponse(
                    call: Call<ResponseGetCustomers>,
                    response: Response<ResponseGetCustomers>
                ) {
                    if (response.code() == 200) {
                        val customers = response.body()!!.data!!
                        val customerFounded = customers.filter { customer ->
                            customer.metadata != null && customer.metadata.containsKey("userId") && customer.metadata["userId"].toString() == email
                        }
                        if (customerFounded.isNotEmpty()) {
                            // If several customers match, the first in response order is used. A
                            // null id throws through !!.
                            val clientId = customerFounded[0].id!!
                            createPaymentMethod(clientId)
                        } else {
                            createCustomer(email, name, country, countryCode)
                        }
                    } else {
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<ResponseGetCustomers>, t: Throwable) {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Hands customer creation to createCustomerCoroutine on the main dispatcher. GlobalScope ties
     * the job to no lifecycle, so it keeps running after this activity finishes.
     */
    private fun createCustomer(
        email: String,
        name: String,
        country: String,
        countryCode: String
    ) {
        val user = StradaApp.getInstance()!!.user
        val cardNumber = if (user.cardNumber.isEmpty()) "" else user.cardNumber
        GlobalScope.launch(Dispatchers.Main) {
            createCustomerCoroutine(this@PaiementActivity, user, name, email, country, countryCode)
        }
    }

    /**
     * Creates a payment method from the card widget through the SDK, then attaches it to the given
     * customer. This is reached for an existing customer, and it is public so it can be called
     * from outside this class.
     */
    fun createPaymentMethod(clientId: String) {
        //create payment method with pay credit card
        val paymentMethodCreateParams =cardInputWidget.paymentMethodCreateParams!!
        stripe.createPaymentMethod(paymentMethodCreateParams, callback = object : ApiResultCallback<PaymentMethod>{

            override fun onSuccess(result: PaymentMethod) {
                attachPaymentMethodToCustomer(clientId, result.id!!)
            }

            override fun onError(e: Exception) {
                blurView.setBlurEnabled(false)
                dialogLoading.dismiss()
                // Exceptions of type IOException, which include SocketTimeoutException, give the
                // connection message. Anything else is reported as an invalid card.
                if (e is IOException || e is SocketTimeoutException) {
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.carte_invalide), Toast.LENGTH_LONG).show()
                }
            }

        })

    }

    /**
     * A 200 moves on to making this method the customer's default. A 402 ends the chain with the
     * invalid-card message, and any other status with the connection message.
     */
    private fun attachPaymentMethodToCustomer(clientId: String, paymentMethodeId: String) {
        stripeApi.attachPaymentMethodToCustomer(paymentMethodeId, clientId, "Bearer $stripeSecretKey")
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == 200) {
                        setDefaultPaymentMethodToCustomer(clientId, paymentMethodeId)
                    } else if (response.code() == 402) {
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.carte_invalide), Toast.LENGTH_LONG).show()
                    } else {
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    if (t is IOException || t is SocketTimeoutException) {
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.carte_invalide), Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Makes the attached method the customer's default. Only a 200 continues, to the product
     * lookup, and anything else ends the chain.
     */
    private fun setDefaultPaymentMethodToCustomer(customerId: String, paymentMethodeId: String) {
        stripeApi.setDefaultPaymentMethodToCustomer(customerId, paymentMethodeId, "Bearer $stripeSecretKey").enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.code() == 200) {
                        getProducts(customerId)
                    } else {
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()

                }
            })
    }

    /**
     * Takes the id of the first price of the first backend product and checks for an active
     * subscription on it. Each empty case ends the chain with "pas de produit".
     */
    private fun getProducts(customerId: String) {
        stradaApi.getStripeProductsList().enqueue(
            object : Callback<List<ResponseGetProductsAndPrice>> {
                override fun onResponse(
                    call: Call<List<ResponseGetProductsAndPrice>>,
                    response: Response<List<ResponseGetProductsAndPrice>>
                ) {
                    if (response.code() == 200) {
                        val productList = response.body()!!
                        if (productList.isNotEmpty()) {
                            if (productList[0].prices != null) {
                                if (productList[0].prices!!.isNotEmpty()) {
                                    val priceId = productList[0].prices!![0].id!!
                                    getSubcriptionsActiveByCustomer(customerId, priceId)
                                } else {
                                    blurView.setBlurEnabled(false)
                                    dialogLoading.dismiss()
                                    Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                blurView.setBlurEnabled(false)
                                dialogLoading.dismiss()
                                Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            blurView.setBlurEnabled(false)
                            dialogLoading.dismiss()
                            Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        // A non-200 status is shown as its number with a fixed suffix appended.
                        Toast.makeText(this@PaiementActivity, response.code().toString() + "heloo", Toast.LENGTH_LONG).show()

                    }
                }

                override fun onFailure(call: Call<List<ResponseGetProductsAndPrice>>, t: Throwable) {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()

                }
            }
        )
    }

    /**
     * Reads the prices of a product from stripeApi and uses the first price id for the
     * subscription check. An empty list ends the flow with "pas de produit".
     */
    private fun getPrices(customerId: String, productId: String) {
        stripeApi.getPrices(productId, "Bearer $stripeSecretKey").enqueue(object : Callback<ResponseGetPrices> {
            override fun onResponse(
                call: Call<ResponseGetPrices>,
                response: Response<ResponseGetPrices>
            ) {
                if (response.code() == 200) {
                    val priceList = response.body()!!.data!!
                    if (priceList.size > 0) {
                        val priceId = priceList[0].id!!
                        getSubcriptionsActiveByCustomer(customerId, priceId)
                    } else {
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(this@PaiementActivity, "pas de produit", Toast.LENGTH_LONG).show()
                    }
                } else {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, response.code().toString(), Toast.LENGTH_LONG).show()

                }
            }

            override fun onFailure(call: Call<ResponseGetPrices>, t: Throwable) {
                blurView.setBlurEnabled(false)
                dialogLoading.dismiss()
                Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()

            }
        })
    }

    /**
     * Queries subscriptions with status "active" for this customer and price. Creating a
     * subscription happens only when the list is empty, so a second press does not add another
     * subscription for the same price.
     */
    private fun getSubcriptionsActiveByCustomer(customerId: String, priceId: String) {
        stripeApi.getSubscritionsActiveByCustomer("active", priceId, customerId, "Bearer $stripeSecretKey"
        ).enqueue(object : Callback<ResponseGetSubscriptions> {
            override fun onResponse(
                call: Call<ResponseGetSubscriptions>,
                response: Response<ResponseGetSubscriptions>
            ) {
                if (response.code() == 200) {
                    val subscirptionList = response.body()!!.data!!
                    if (subscirptionList.isEmpty()) {
                        createAbonnement(customerId, priceId)
                    } else {
                        // When the user is already subscribed, the broadcast is still sent before
                        // the chain ends with the "already subscribed" toast.
                        sendSetupAbonnementReceiver()
                        blurView.setBlurEnabled(false)
                        dialogLoading.dismiss()
                        Toast.makeText(this@PaiementActivity, resources.getString(R.string.tu_est_déjà_abonné), Toast.LENGTH_LONG).show()
                    }

                } else {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()

                }
            }

            override fun onFailure(call: Call<ResponseGetSubscriptions>, t: Throwable) {
                blurView.setBlurEnabled(false)
                dialogLoading.dismiss()
                // Only UnknownHostException gives the connection message. Other throwables are
                // shown through their toString.
                if (t is UnknownHostException) {
                    Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@PaiementActivity, t.toString(), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * The body holds customerId and priceId. The reply is handled by createAbonnementCallback,
     * which is bound to this activity.
     */
    private fun createAbonnement(customerId: String, priceId: String) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("customerId", customerId)
        jsonObject.addProperty("priceId", priceId)
        stradaApi.createAbonnement(jsonObject).enqueue(createAbonnementCallback(this))
    }

    /**
     * Public entry point that fetches one subscription and passes the reply to
     * getSubcriptionByIdCallback, which is bound to this activity.
     */
    fun getSubcriptionById(subscriptionId: String) {
        stripeApi.getSubscritionById(subscriptionId, "Bearer $stripeSecretKey").enqueue(getSubcriptionByIdCallback(this))
    }

    /**
     * Public entry point that follows an invoice to its payment intent. A 200 with a null
     * paymentIntent throws through !!, and other statuses end the flow with the code.
     */
    fun getInvoiceById(invoiceId : String) {
        stripeApi.getInvoiceById(invoiceId, "Bearer $stripeSecretKey").enqueue(object : Callback<Invoice> {
            override fun onFailure(call: Call<Invoice>, t: Throwable) {
                blurView.setBlurEnabled(false)
                dialogLoading.dismiss()
                Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()

            }

            override fun onResponse(call: Call<Invoice>, response: Response<Invoice>) {
                if (response.code() == 200) {
                    val invoice = response.body()!!
                    val paiementIntentId = invoice.paymentIntent!!
                    getPaimentIntentById(paiementIntentId)
                } else {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, response.code().toString(), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Reads the payment method id and client secret of a payment intent and confirms it. Either
     * field being null throws through !!.
     */
    private fun getPaimentIntentById(paiementIntentId: String) {
        stripeApi.getPaiementIntentById(paiementIntentId, "Bearer $stripeSecretKey").enqueue(object : Callback<PaiementIntent> {
            override fun onFailure(call: Call<PaiementIntent>, t: Throwable) {
                blurView.setBlurEnabled(false)
                dialogLoading.dismiss()
                Toast.makeText(this@PaiementActivity, resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()

            }

            override fun onResponse(
                call: Call<PaiementIntent>,
                response: Response<PaiementIntent>
            ) {
                if (response.code() == 200) {
                    val paimentIntent = response.body()!!
                    val paiementMethodId = paimentIntent.paymentMethod!!
                    val clientSecret = paimentIntent.clientSecret!!
                    confirmPaiementMethode(paiementMethodId, clientSecret)
                } else {
                    blurView.setBlurEnabled(false)
                    dialogLoading.dismiss()
                    Toast.makeText(this@PaiementActivity, response.code().toString(), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Confirms an existing payment intent with its own payment method and no connected account.
     * The result arrives in onActivityResult.
     */
    private fun confirmPaiementMethode(paiementMethodId: String, clientSecret: String) {
        val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(
            paymentMethodId = paiementMethodId,
            clientSecret = clientSecret
        )
        stripe.confirmPayment(this, confirmParams, null)
    }

    /**
     * Sends a broadcast with the action "SetupAbonnementReceiver" and no extras. It reaches
     * receivers registered for that action.
     */
    fun sendSetupAbonnementReceiver() {
        val options = Intent("SetupAbonnementReceiver")
        sendBroadcast(options)
    }

    /**
     * Back is ignored while either dialog is showing. Otherwise the default behaviour finishes the
     * activity.
     */
    override fun onBackPressed() {
        if (dialogLoading.isShowing.not() && dialogPaiementEffectue.isShowing.not()) {
            super.onBackPressed()
        }
    }

    /**
     * Slides the info header in from the right and the scroll content in from the bottom, using
     * the animations from Utils.
     */
    fun startEnterAnimation() {
        linearInfo.startAnimation(Utils.inFromRightAnimation())
        nestedScrollView.startAnimation(Utils.inFromBottomAnimation())
    }

    /**
     * Every activity result is forwarded to stripe.onPaymentResult, which checks the request code
     * itself and reports through the callback from onActivityResultCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Handle the result of stripe.confirmPayment
        stripe.onPaymentResult(requestCode, data, onActivityResultCallback(this))
    }

    /**
     * The function blurView() and the layout view blurView share a name. The empty call is this
     * function, and property access reaches the view. The view blurs the content root, and the
     * window background is redrawn at the start of each frame.
     */
    private fun blurView() {
        val decorView = window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup

        // Set drawable to draw in the beginning of each blurred frame.
        val windowBackground: Drawable? = decorView.background

        blurView.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(1f)
            .setHasFixedTransformationMatrix(false)
        // Turning the blur on here is undone by setBlurEnabled(false) in every branch that ends
        // the chain.
        blurView.setBlurEnabled(true)

    }

    /**
     * Opens a country picker. The chosen name fills the country field and its code replaces
     * countryCode. A null code throws through !!.
     */
    fun pressBtnSelectPays(view: View) {
        val picker = CountryPicker.newInstance("Select Country")  // dialog title
        picker.setListener(object : CountryPickerListener {
            override fun onSelectCountry(name: String?, code: String?, dialCode: String?, flagDrawableResID: Int) {
                txtPays.setText(name)
                countryCode = code!!
                picker.dismiss()
            }
        })
        picker.show(supportFragmentManager, "COUNTRY_PICKER")
    }

    /**
     * Returns true only when the active network uses Wi-Fi, cellular or ethernet. It checks the
     * transport type only, not whether the internet can actually be reached.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the transports come from NetworkCapabilities, and on older versions from the
        // NetworkInfo type. No active network, or no capabilities for it, returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            return when (activeNetworkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
    }

    /**
     * Fixed values built once when the companion object is first used.
     */
    companion object {

        /**
         * Card parameters built from fixed values. They are never read in this class.
         */
        @Deprecated("")
        private val confirmParams3ds2 = PaymentMethodCreateParams.create(
            PaymentMethodCreateParams.Card.Builder()
                .setNumber("4000000000003238")
                .setExpiryMonth(1)
                .setExpiryYear(2025)
                .setCvc("123")
                .build()
        )

        @Deprecated("")
        private val confirmParams3ds1 = PaymentMethodCreateParams.create(
            PaymentMethodCreateParams.Card.Builder()
                .setNumber("4000000000003063")
                .setExpiryMonth(1)
                .setExpiryYear(2025)
                .setCvc("123")
                .build()
        )

        /**
         * Fixed shipping details, which createAndConfirmPaymentIntent sends with every payment
         * intent it creates.
         */
        @Deprecated("")
        private val SHIPPING = ConfirmPaymentIntentParams.Shipping(
            address = Address.Builder()
                .setCity("San Francisco")
                .setCountry("US")
                .setLine1("123 Market St")
                .setLine2("#345")
                .setPostalCode("94107")
                .setState("CA")
                .build(),
            name = "Jenny Rosen",
            carrier = "Fedex",
            trackingNumber = "12345"
        )
    }
}
