/*
 * Shows the signed-in user's profile and subscription state, and offers subscription cancellation
 * and logout. When the view is created it sets up MainActivity's shared toolbar, fills identity
 * fields from StradaApp's user, builds the dialogs, registers a broadcast receiver and starts a
 * chain of asynchronous calls. The chain runs getProducts, then getCustomersByEmail, then
 * getSubcriptionsActiveByCustomer, and ends in setProfileAbonne or setProfileNonAbonne, which
 * toggle views and labels. The shared fields strNameAbonnment and subscritionId are filled along
 * this chain and later read by the status labels and by the cancellation dialog. The shared loader
 * is shown before the chain starts and dismissed on each ending branch.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.stripe.Customer
import fr.lorverio.qthdriver.models.stripe.ResponseGetCustomers
import fr.lorverio.qthdriver.models.stripe.ResponseGetPrices
import fr.lorverio.qthdriver.models.stripe.ResponseGetProductsAndPrice
import fr.lorverio.qthdriver.models.stripe.ResponseGetSubscriptions
import fr.lorverio.qthdriver.models.stripe.Subscription
import fr.lorverio.qthdriver.network.StradaApi
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.network.StripeApi
import fr.lorverio.qthdriver.network.StripeApiFactory
import fr.lorverio.qthdriver.screens.auth.AuthentificationActivity
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.screens.paiement.PaiementActivity
import fr.lorverio.qthdriver.screens.paiement.Utils
import fr.lorverio.qthdriver.utils.Loader
import fr.lorverio.qthdriver.utils.LocaleHelper
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that also acts as the date-set listener for a DatePickerDialog, writing the picked date
 * into the inputDate view.
 */
class ProfilFragment : Fragment(), DatePickerDialog.OnDateSetListener {
    private lateinit var lblName: TextView
    private lateinit var lblTypeAbonnement: TextView
    private lateinit var btnResilierMonAbonnement: Button
    /**
     * Built in initResilierMonAbonnementEtSeDeconnecter and opened by the toolbar icon. The label
     * and button fields above point into its layout, so they exist only after that init has run.
     */
    private lateinit var dialogResilierMonAbonnementEtSeDeconnecter: Dialog
    lateinit var stripeApi: StripeApi
    private lateinit var stradaApi: StradaApi
    lateinit var dialogVotreDemandeEstEnCourDeTraitement: Dialog
    /**
     * Id of the active subscription found by getSubcriptionsActiveByCustomer, sent with the
     * cancellation request. It stays an empty string until a lookup finds a subscription.
     */
    var subscritionId = ""
    lateinit var dialogDesabonner: Dialog
    lateinit var dialogSucessResiliationAbonnement: Dialog
    /**
     * Name of the first product returned by getProducts, shown as the subscription type in both
     * the page and the dialog.
     */
    var strNameAbonnment = ""
    /**
     * Sent as a Bearer authorization header on every StripeApi call in this class.
     */
    val stripeSecretKey = Utils.stripeSecretKey
    var loader: Loader = Loader.getInstance()
    /**
     * Text view inside the success dialog, captured so the cancellation callback can write the
     * effective end date into it.
     */
    var lblInfoResiliation: TextView? = null
    /**
     * Expandable section of the top dialog whose height animateDialog animates.
     */
    private lateinit var container : LinearLayout
    /**
     * Created with the fragment so the same instance is registered and later unregistered.
     */
    private val setupAbonnementReceiver = SetupAbonnementReceiver()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profil, container, false)
    }
    /**
     * Configures the host activity's toolbar for this screen, then wires the content and starts
     * the subscription lookup. The casts to MainActivity assume this fragment is only hosted
     * there.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both API clients must exist before getProducts and the cancel button use them.
        initStripeApi()
        initStradaApi()
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).setText(
            resources.getString(
                R.string.profil
            )
        )

        (activity as MainActivity).findViewById<LinearLayout>(R.id.rlTitle).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.dropdown).visibility =
            View.INVISIBLE
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.imgLogo).visibility =
            View.GONE
        (activity as MainActivity).findViewById<TextView>(R.id.txtdateJour).visibility =
            View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon)
            .findViewById<AppCompatImageView>(R.id.btnIconToolbar)
            .setImageResource(R.drawable.ic_grade)

        // The settings button is hidden and btnPlus is shown while btnIconToolbar is hidden, so
        // clicks on rlIcon come through the container's own listener below.
        activity!!.findViewById<FloatingActionButton>(R.id.floatingActionButtonSettings)
            .visibility = View.INVISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.rlIcon)
            .findViewById<AppCompatImageView>(R.id.btnPlus).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.rlIcon)
            .findViewById<AppCompatImageView>(R.id.btnIconToolbar).visibility = View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon)
            .findViewById<TextView>(R.id.txtdateJour).visibility =
            View.GONE

        activity!!.findViewById<ImageView>(R.id.btnReadCard).visibility = View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon)
            .setOnClickListener({
                // The dialog is assigned later in this method, but the click can only happen after
                // onViewCreated returns, so the lateinit field is set by then.
                dialogResilierMonAbonnementEtSeDeconnecter.show()

            })


        // The card number and birth date are shown as stored. The name is stored as "last;first"
        // and split below.
        val user = StradaApp.getInstance()!!.user
        requireView().findViewById<TextView>(R.id.txtCardNumber).text = user.cardNumber
        val name = user.name
        requireView().findViewById<TextView>(R.id.txtBirthDate).text = user.date
        try {
            // For example "Dupont;Jean" gives Dupont as the last name and Jean as the first.
            // Without a ";" the index 1 access throws after the last name is already set, and the
            // catch leaves the first name field as laid out.
            val fullNameArray = name.split(";")
            requireView().findViewById<TextView>(R.id.txtLastName).text = fullNameArray[0]
            requireView().findViewById<TextView>(R.id.txtFirstName).text = fullNameArray[1]
            var sdf = SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
            var outputFormat = SimpleDateFormat("dd/MM/YYYY", Locale.ENGLISH)

        } catch (e: Exception) {

        }
        // Subscribing goes through PaiementActivity, and this screen's state is refreshed through
        // SetupAbonnementReceiver.
        requireView().findViewById<Button>(R.id.btnMAbonner).setOnClickListener({

            val intent = Intent(getActivity(), PaiementActivity::class.java)
            startActivity(intent)


        })
        // The receiver lets other components trigger a new lookup while this fragment is alive.
        registerSetupAbonnementReceiver()
        // These must run before getProducts. Its callbacks write to lblTypeAbonnement, lblName and
        // btnResilierMonAbonnement, which only exist once the dialogs are built.
        initResilierMonAbonnementEtSeDeconnecter()
        initdialogDesabonner()
        initDialogVotreDemandeEstEnCourDeTraitement()
        initDialogSucessResiliationAbonnement()


        val email = StradaApp.getInstance()!!.user.email
        // Any loader still open is dismissed before it is shown again for this activity. Each
        // ending branch of the lookup chain dismisses it.
        loader.dismiss()
        loader.show(activity)
        getProducts(email)
    }

    /**
     * Shows a non-cancelable logout confirmation built from dialog_logout.
     */
    private fun deconnecter() {

        val logoutDialog = Dialog(requireActivity())
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        logoutDialog.setCancelable(false)
        logoutDialog.setContentView(R.layout.dialog_logout)

        // The transparent window background lets the layout's own shape be the visible frame.
        logoutDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Confirming clears the logged-in flag and starts AuthentificationActivity with CLEAR_TASK
        // and CLEAR_TOP, so the existing task is emptied. It then finishes the host activity so
        // back navigation cannot return to it.
        logoutDialog.findViewById<Button>(R.id.btnDone).setOnClickListener {
            SharedPreferencesUtils.setLoggedIn(false)
            val intent = Intent(activity, AuthentificationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            activity!!.finish()
            logoutDialog.dismiss()
        }

        logoutDialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            logoutDialog.dismiss()
        }

        logoutDialog.show()
    }

    /**
     * Returns the field's text, or null after setting an error on the field. Empty text gets the
     * "required" message. Text of 1 to 4 characters, such as "abcd", gets the generic error, and
     * "abcde" is returned.
     */
    private fun validateInput(input: EditText): String? {
        if (TextUtils.isEmpty(input.text)) {
            input.error = getString(R.string.input_error_required)
            return null
        } else if (input.length() < 5) {
            input.error = getString(R.string.input_error)
            return null
        }
        return input.text.toString()
    }

    /**
     * DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so month 0 and
     * day 5 give "5/1/" followed by the year.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        var date = "" + dayOfMonth + "/" + (month + 1) + "/" + year;
        val inputDate = requireView().findViewById<AppCompatTextView>(R.id.inputDate)
        inputDate.text = date
    }

    private fun validateEmail(): String? {
        val inputEmail = requireView().findViewById<AppCompatEditText>(R.id.inputEmail)
        val text = inputEmail.text.toString()
        return if (TextUtils.isEmpty(text)) {
            requireView().findViewById<AppCompatEditText>(R.id.inputEmail).error =
                getString(R.string.input_error_required)
            null
        } else {
            val regex = Regex("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")
            return if (!regex.matches(text)) {
                requireView().findViewById<AppCompatEditText>(R.id.inputEmail).error =
                    getString(R.string.input_error_email)
                null
            } else {
                text
            }
        }
    }
        /**
         * Builds the top-anchored, full-width dialog holding the user's name, subscription type,
         * cancel and logout actions. It captures its views into the fields that the lookup
         * callbacks and animateDialog use later.
         */
        private fun initResilierMonAbonnementEtSeDeconnecter() {
        val mDialogView =
            LayoutInflater.from(context).inflate(
                R.layout.dialog_resilier_mon_abonnement_et_se_deconnecter,
                null
            )
        val builder = AlertDialog.Builder(context, R.style.DialogTheme).setView(mDialogView)
        dialogResilierMonAbonnementEtSeDeconnecter = builder.create()

        // Gravity and width must be set on the window attributes before the dialog is shown to
        // take effect.
        val window: Window = dialogResilierMonAbonnementEtSeDeconnecter.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.TOP
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.attributes = wlp

        container = mDialogView.findViewById(R.id.container)
        val btnClose = mDialogView.findViewById<ImageView>(R.id.btnClose)
        val btnDeconnecter = mDialogView.findViewById<Button>(R.id.btnDeconnecter)
        btnResilierMonAbonnement = mDialogView.findViewById(R.id.btnResilierMonAbonnement)
        lblTypeAbonnement = mDialogView.findViewById(R.id.lblTypeAbonnement)
        lblName = mDialogView.findViewById(R.id.lblName)
        // Provisional name: the part of the email before the last "@", so "abc@def" shows "abc".
        // With no "@", substring(0, -1) throws and the catch keeps the layout's text.
        // getCustomersByEmail later replaces this with the Stripe customer name when one matches.
        try {
            val email = StradaApp.getInstance()!!.user.email
            val index = StradaApp.getInstance()!!.user.email.lastIndexOf("@")
            lblName.text = email.substring(0, index)
        } catch (e: Exception) {

        }

        btnClose.setOnClickListener({
            dialogResilierMonAbonnementEtSeDeconnecter.dismiss()
        })
        btnDeconnecter.setOnClickListener({
            dialogResilierMonAbonnementEtSeDeconnecter.dismiss()
            deconnecter()
        })
        // Closes this dialog before opening the confirmation, so only one is visible at a time.
        btnResilierMonAbonnement.setOnClickListener({
            dialogResilierMonAbonnementEtSeDeconnecter.dismiss()
            dialogDesabonner.show()
        })
        // The height animation starts only once the dialog is showing, so the container has been
        // laid out and has a measured height.
        dialogResilierMonAbonnementEtSeDeconnecter.setOnShowListener {
            // Start the animation when the dialog is shown
            animateDialog()
        }
    }

    /**
     * The action string is the receiver's simple class name, so a broadcast with action
     * "SetupAbonnementReceiver" triggers it. It is registered on the activity, which is why
     * onDestroy unregisters through the activity too.
     */
    private fun registerSetupAbonnementReceiver() {
        val intentFilter = IntentFilter(SetupAbonnementReceiver::class.java.simpleName)
        activity?.registerReceiver(setupAbonnementReceiver, intentFilter)
    }

    /**
     * The context is passed through LocaleHelper before attachment, so resources resolved by this
     * fragment use the locale chosen there.
     */
    override fun onAttach(context: Context) {
        super.onAttach(LocaleHelper.onAttach(context))
    }

    /**
     * On any matching broadcast, reruns the whole lookup chain with the loader showing, redrawing
     * the subscription state from the server.
     */
    inner class SetupAbonnementReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loader.dismiss()
            loader.show(activity)
            val email = StradaApp.getInstance()!!.user.email
            getProducts(email)
        }
    }

    /**
     * Switches the page to the subscribed layout using strNameAbonnment. Unlike setProfileAbonne,
     * it leaves the next-due-date text untouched and always shows the cancel button.
     */
    private fun setupAbonnement() {
        requireView().findViewById<Button>(R.id.btnMAbonner)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnRecuperationDeDonnees)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblProchaineEcheance)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblValueProchaineEcheance)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblValueStatus)?.text = strNameAbonnment
        lblTypeAbonnement.text = strNameAbonnment
        btnResilierMonAbonnement.visibility = View.VISIBLE
    }

    /**
     * Switches the page to the free layout. It matches setProfileNonAbonne except that the label
     * text is a literal rather than the Abonnement_Gratuit string resource.
     */
    private fun removeAbonnement() {

        requireView().findViewById<Button>(R.id.btnMAbonner)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnRecuperationDeDonnees)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblProchaineEcheance)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblValueProchaineEcheance)?.visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.lblValueStatus)?.text = "Abonnement Gratuit"
        lblTypeAbonnement.text = "Abonnement Gratuit"
        btnResilierMonAbonnement.visibility = View.GONE

    }

    /**
     * Builds the non-cancelable "unsubscribe?" confirmation. "Oui" sends the cancellation request,
     * and "Non" only closes it.
     */
    private fun initdialogDesabonner() {
        dialogDesabonner = Dialog(requireActivity())
        dialogDesabonner!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDesabonner!!.setCancelable(false)
        dialogDesabonner!!.setContentView(R.layout.dialog_desabonner)

        dialogDesabonner!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogDesabonner!!.findViewById<Button>(R.id.btnOui).setOnClickListener {
            dialogDesabonner!!.dismiss()
            dialogVotreDemandeEstEnCourDeTraitement.show()
            // Cancels subscritionId with the boolean flag set to true while the progress dialog
            // blocks input. The cancel button that leads here is made visible only by the
            // subscribed-state methods.
            stripeApi.annulerAbonnement(
                subscritionId,
                true,
                "Bearer $stripeSecretKey"
            ).enqueue(
                object : Callback<Subscription> {
                    override fun onResponse(
                        call: Call<Subscription>, response: Response<Subscription>
                    ) {
                        // The progress dialog is dismissed first in both callbacks, so it never
                        // outlives the request.
                        dialogVotreDemandeEstEnCourDeTraitement.dismiss()
                        if (response.code() == 200) {
                            val responseGetSubscription = response.body()!!

                            // setProfileAbonne reads cancelAtPeriodEnd from the returned
                            // subscription. When that flag is set, the page prefixes the date with
                            // the "cancellation planned" text and hides the cancel button.
                            var cancelled = responseGetSubscription.currentPeriodEnd!!
                            setProfileAbonne(responseGetSubscription, cancelled)

                            // cancelAt is in seconds and is formatted through convertLongToTime as
                            // dd/MM/yyyy after the resource sentence.
                            lblInfoResiliation?.text =
                                resources.getString(R.string.Votre_demande_de_résiliation_d_abonnement_a_été_mise_en_place_et_sera_effectué_le) + " " + convertLongToTime(
                                    responseGetSubscription.cancelAt!!
                                )
                            dialogSucessResiliationAbonnement.show()
                        } else {
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    override fun onFailure(call: Call<Subscription>, t: Throwable) {
                        dialogVotreDemandeEstEnCourDeTraitement.dismiss()
                        // UnknownHostException means the host name could not be resolved, so it
                        // gets the connection message. Other failures show the throwable's text.
                        if (t is UnknownHostException) {
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(activity, t.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            )

        }

        dialogDesabonner!!.findViewById<Button>(R.id.btnNon).setOnClickListener {
            dialogDesabonner!!.dismiss()
        }


    }

    /**
     * Builds the non-cancelable progress dialog shown during the cancellation request and
     * dismissed by both of its callbacks.
     */
    private fun initDialogVotreDemandeEstEnCourDeTraitement() {
        val mDialogView =
            LayoutInflater.from(context).inflate(
                R.layout.dialog_votre_demande_est_en_cours_de_traitement,
                null
            )
        val builder = AlertDialog.Builder(context).setView(mDialogView)
        dialogVotreDemandeEstEnCourDeTraitement = builder.create()
        // Window features must be requested before the dialog is shown, which is why this happens
        // at build time.
        dialogVotreDemandeEstEnCourDeTraitement.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogVotreDemandeEstEnCourDeTraitement!!.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        );
        dialogVotreDemandeEstEnCourDeTraitement.setCancelable(false)


    }

    /**
     * Builds the dialog confirming that cancellation was scheduled. Its message label is filled by
     * the cancellation callback before show().
     */
    private fun initDialogSucessResiliationAbonnement() {
        val mDialogView = LayoutInflater.from(context).inflate(
            R.layout.dialog_resiliation_d_abonnement, null
        )
        val builder = AlertDialog.Builder(context).setView(mDialogView)


        dialogSucessResiliationAbonnement = builder.create()
        dialogSucessResiliationAbonnement.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogSucessResiliationAbonnement.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Kept in a field because the view is only reachable through this locally inflated layout.
        lblInfoResiliation = mDialogView.findViewById<TextView>(R.id.lblInfoResiliation)
        mDialogView.findViewById<Button>(R.id.btnRetour).setOnClickListener {
            dialogSucessResiliationAbonnement.dismiss()
        }


    }

    /**
     * Matches the registration made in onViewCreated, so the receiver stops triggering lookups
     * once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterReceiver(setupAbonnementReceiver)
    }

    /**
     * Grows the container from height 0 to its laid-out height over 500 ms. For a 600 px
     * container, each frame sets a height between 0 and 600. The height is read when the dialog
     * shows, so a container that has not been measured animates from 0 to 0.
     */
    private fun animateDialog() {
        val heightValueAnimator: ValueAnimator = ValueAnimator.ofInt(0,  container.height)
        heightValueAnimator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = container.layoutParams
            layoutParams.height = value
            container.layoutParams = layoutParams
        }
        heightValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            // The final pixel height is replaced with WRAP_CONTENT so later content changes can
            // resize the container normally.
            override fun onAnimationEnd(animator: Animator) {
                // Set the layout parameters to WRAP_CONTENT
                val layoutParams = container.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                container.layoutParams = layoutParams
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        heightValueAnimator.duration = 500 // Set the duration of the animation in milliseconds
        heightValueAnimator.start()
    }

    /**
     * Clients come from their factories, and the fields are lateinit, so these must run before any
     * request.
     */
    private fun initStripeApi() {
        stripeApi = StripeApiFactory().create()
    }
    private fun initStradaApi() {
        stradaApi = StradaApiFactory().create()
    }

    /**
     * First step of the lookup chain. It reads the product list from StradaApi, keeps the first
     * product's name for the labels and passes the first product's first price id on. For example,
     * products [A{prices:[p1,p2]}, B] yields name A and price p1. An empty list, or a first
     * product without prices, ends the chain with the "no product" toast.
     */
    private fun getProducts(email: String) {
        stradaApi.getStripeProductsList().enqueue(object : Callback<List<ResponseGetProductsAndPrice>> {
            override fun onResponse(
                call: Call<List<ResponseGetProductsAndPrice>>?,
                response: Response<List<ResponseGetProductsAndPrice>>?
            ) {

                if (response?.code() == 200) {

                    val responseProductList = response.body()!!
                    if (!responseProductList.isNullOrEmpty() && responseProductList[0].prices.isNullOrEmpty() == false) {
                        strNameAbonnment = responseProductList[0].name!!
                        val priceId = responseProductList[0].prices!![0].id

                        getCustomersByEmail(email, priceId!!)
                    } else {
                        loader.dismiss()
                        Toast.makeText(
                            activity,
                            getString(R.string.pasproduit),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                } else {
                    loader.dismiss()
                    // For a non-200 reply the toast shows only the numeric HTTP code, or "null"
                    // when response is null.
                    Toast.makeText(activity, response?.code().toString(), Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<List<ResponseGetProductsAndPrice>>, t: Throwable) {
                loader.dismiss()
                Toast.makeText(
                    activity,
                    resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                    Toast.LENGTH_LONG
                ).show()
            }
        })

    }

    /**
     * Alternative start that resolves a price id from a product id through Stripe's price list. It
     * then continues with getCustomersByEmail using the first price.
     */
    private fun getPrices(email: String, productId: String) {
        stripeApi.getPrices(productId, "Bearer $stripeSecretKey").enqueue(
            object : Callback<ResponseGetPrices> {
                override fun onResponse(
                    call: Call<ResponseGetPrices>, response: Response<ResponseGetPrices>
                ) {
                    if (response.code() == 200) {
                        val getPrice = response.body()!!
                        val listPrice = getPrice.data!!
                        if (!listPrice.isNullOrEmpty()) {

                            val priceId = listPrice[0].id!!
                            getCustomersByEmail(email, priceId)
                        } else {
                            Toast.makeText(activity, getString(R.string.pasproduit), Toast.LENGTH_LONG)
                                .show()
                        }

                    } else {
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onFailure(call: Call<ResponseGetPrices>, t: Throwable) {
                    loader.dismiss()
                    if (t is UnknownHostException) {
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(activity, t.toString(), Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Fetches customers in one call and keeps those whose metadata "userId" equals the user's
     * email as a string. The first match supplies the dialog's displayed name and the customer id
     * for the subscription query. No match ends the chain in the free state.
     */
    private fun getCustomersByEmail(email: String, priceId: String) {
        stripeApi.getAllCustomers("Bearer $stripeSecretKey")
            .enqueue(object : Callback<ResponseGetCustomers> {
                override fun onResponse(
                    call: Call<ResponseGetCustomers>,
                    response: Response<ResponseGetCustomers>
                ) {
                    if (response.code() == 200) {
                        val getCustomers = response.body()!!
                        val listCustomers: List<Customer> = getCustomers.data!!
                        // Customers without metadata or without a "userId" key are skipped before
                        // the value is compared, so only tagged customers can match.
                        val listUsersEmail = listCustomers.filter { customer ->
                            customer.metadata != null && customer.metadata.containsKey("userId") &&
                                    customer.metadata["userId"].toString() == email
                        }
                        if (!listUsersEmail.isNullOrEmpty()) {
                            lblName.text = listUsersEmail[0].name!!
                            val customerId = listUsersEmail[0].id!!
                            getSubcriptionsActiveByCustomer(customerId, priceId)
                        } else {
                            loader.dismiss()
                            setProfileNonAbonne()
                        }
                    } else {
                        loader.dismiss()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onFailure(call: Call<ResponseGetCustomers>, t: Throwable) {
                    loader.dismiss()
                    if (t is UnknownHostException) {
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(activity, t.toString(), Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Final step. It asks for subscriptions with status "active" for this customer and price. The
     * first result drives the subscribed layout and becomes the id used for cancellation. An empty
     * list means the free state.
     */
    private fun getSubcriptionsActiveByCustomer(customerId: String, priceID: String) {
        stripeApi.getSubscritionsActiveByCustomer(
            "active", priceID, customerId, "Bearer $stripeSecretKey"
        ).enqueue(object : Callback<ResponseGetSubscriptions> {
            override fun onResponse(
                call: Call<ResponseGetSubscriptions>,
                response: Response<ResponseGetSubscriptions>
            ) {
                if (response.code() == 200) {
                    val getListSubscriptions = response.body()!!
                    val listSubscriptions = getListSubscriptions.data!!
                    if (!listSubscriptions.isNullOrEmpty()) {
                        // The loader is dismissed before the views change on every branch of this
                        // callback, ending the spinner started before getProducts.
                        loader.dismiss()
                        var responseGetSubscription = listSubscriptions[0]
                        var cancelled = listSubscriptions[0].currentPeriodEnd!!
                        setProfileAbonne(responseGetSubscription, cancelled)
                        // Assigned after the view update. Both run on the callback thread, so the
                        // id is set before any button click can read it.
                        subscritionId = listSubscriptions[0].id!!
                    } else {
                        loader.dismiss()
                        setProfileNonAbonne()

                    }
                } else {
                    loader.dismiss()
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<ResponseGetSubscriptions>, t: Throwable) {
                loader.dismiss()
                if (t is UnknownHostException) {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(activity, t.toString(), Toast.LENGTH_LONG).show()
                }
            }
        })

    }

    /**
     * Shows the subscribe button and hides the data-recovery button and the due-date rows. It
     * labels the account with the Abonnement_Gratuit string in both page and dialog, and hides the
     * cancel option.
     */
    private fun setProfileNonAbonne() {
        requireView().findViewById<Button>(R.id.btnMAbonner)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnRecuperationDeDonnees)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblProchaineEcheance)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.lblValueProchaineEcheance)?.visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.lblValueStatus)?.text =
            resources.getString(R.string.Abonnement_Gratuit)
        lblTypeAbonnement.text = resources.getString(R.string.Abonnement_Gratuit)
        btnResilierMonAbonnement.visibility = View.GONE
    }

    /**
     * Shows the subscribed layout. currentPeriodEnd is in seconds and becomes the next due date.
     * The cancel button shows only while cancelAtPeriodEnd is exactly false. true or null hides it
     * and prefixes the date with the "cancellation planned" text.
     */
    fun setProfileAbonne(
        subscription: Subscription,
        currentPeriodEnd: Long
    ) {

        requireView().findViewById<Button>(R.id.btnMAbonner)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnRecuperationDeDonnees)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblProchaineEcheance)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.lblValueProchaineEcheance)?.visibility =
            View.VISIBLE
        var prochaineEcheance = convertLongToTime(currentPeriodEnd)
        requireView().findViewById<TextView>(R.id.lblValueStatus)?.text = strNameAbonnment
        lblTypeAbonnement.text = strNameAbonnment
        if (subscription.cancelAtPeriodEnd == false) {
            btnResilierMonAbonnement.visibility = View.VISIBLE

        } else {
            btnResilierMonAbonnement.visibility = View.GONE
            prochaineEcheance =
                resources.getString(R.string.Annulation_prévue) + " " + prochaineEcheance

        }
        requireView().findViewById<TextView>(R.id.lblValueProchaineEcheance)?.setText(prochaineEcheance)

    }

    /**
     * Converts a timestamp in seconds to dd/MM/yyyy in the device's default time zone. For
     * example, 60 becomes 60000 ms before formatting. The multiplication is done in Long, so
     * second values of realistic size do not overflow.
     */
    @SuppressLint("SimpleDateFormat")
    fun convertLongToTime(time: Long): String {
        val date = Date()
        date.time = time * 1000
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

        return format.format(date)
    }
}
