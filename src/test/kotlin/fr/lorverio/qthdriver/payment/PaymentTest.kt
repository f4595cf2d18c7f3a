/*
 * Robolectric tests of the profile, the subscription screen and subscription payment, run against
 * a local server. Each test starts the server and signs in one email; a test that needs an
 * existing subscription marks the email as paid with server.setPaid before building any screen.
 * Helpers build PaiementActivity and hold until the price label is filled, fill the form with a
 * card and pick a country in the picker dialog, and pay by calling pressBtnPayer and then holding
 * until the loading dialog closes. Results that come later, such as labels, buttons and toasts,
 * are checked after passing a condition to attendre.
 */
package fr.lorverio.qthdriver.payment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.auth.AuthentificationActivity
import fr.lorverio.qthdriver.screens.mon_abonnement.MonAbonnementActivity
import fr.lorverio.qthdriver.screens.paiement.PaiementActivity
import fr.lorverio.qthdriver.testing.attendre
import fr.lorverio.qthdriver.testing.ouvrirProfil
import fr.lorverio.qthdriver.testing.connecter
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import kotlinx.android.synthetic.main.activity_paiement.cardInputWidget
import kotlinx.android.synthetic.main.activity_paiement.checkConditionGeneral
import kotlinx.android.synthetic.main.activity_paiement.lblDescription
import kotlinx.android.synthetic.main.activity_paiement.lblUnitAmount
import kotlinx.android.synthetic.main.activity_paiement.txtEmail
import kotlinx.android.synthetic.main.activity_paiement.txtNom
import kotlinx.android.synthetic.main.activity_paiement.txtPays
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Profile, my subscription, and paying for the subscription, against the local billing server. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Used both to resolve the expected strings and, through its shadow, to read the broadcasts
     * that were sent.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val email = "jean@example.com"
    private lateinit var server: LocalServer

    /** The subscription's next due date: a month from today. */
    private val echeance = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.time)

    /**
     * The server starts before connecter signs the email in; setPaid calls in the tests rely on
     * this server.
     */
    @Before
    fun connexion() {
        server = LocalServer.start()
        connecter(email)
    }

    /**
     * Runs even after a failed test, so each server is always closed.
     */
    @After
    fun fin() = server.close()

    /**
     * Text of the most recent toast; null if none has been shown, which fails any equality
     * assertion.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun texte(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * The safe call makes a view missing from the layout count as not visible instead of throwing.
     */
    private fun visible(view: View, id: Int) = view.findViewById<View>(id)?.visibility == View.VISIBLE

    /**
     * The idle after the click lets the dialog's dismissal and whatever it posts run before the
     * caller asserts.
     */
    private fun cliquer(dialog: Dialog, id: Int) {
        dialog.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The payment screen once it shows the product and its price. */
    private fun paiement() = Robolectric.buildActivity(PaiementActivity::class.java).setup().get().also { a ->
        attendre { a.lblUnitAmount.text.isNotEmpty() }
    }

    /** Fills the form with a valid card; the country through the picker. */
    private fun remplir(activity: PaiementActivity) {
        // Each field is valid, so a payment attempt that follows gets past every form check.
        activity.txtNom.setText("Jean Dupont")
        // 4242 4242 4242 4242 is Stripe's usual test card number and passes the Luhn check; the
        // form test changes the last digit to 1 so that it fails.
        activity.cardInputWidget.setCardNumber("4242424242424242")
        // Expiry is set to December, two years after the current year, so the date stays in the
        // future whenever the test runs.
        activity.cardInputWidget.setExpiryDate(12, Calendar.getInstance().get(Calendar.YEAR) + 2)
        activity.cardInputWidget.setCvcCode("123")
        activity.txtPays.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker is found by its tag, and France's index is looked up by its label, so the
        // order of the country list does not matter.
        val picker = activity.supportFragmentManager.findFragmentByTag("COUNTRY_PICKER") as DialogFragment
        val pays = (picker.dialog as AlertDialog).listView
        val france = (0 until pays.count).first { pays.getItemAtPosition(it) == "France" }
        // performItemClick with the item's own view calls the list's item click listener just as a
        // tap would.
        pays.performItemClick(pays.adapter.getView(france, null, pays), france, france.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        // Ticking the terms box last leaves the form complete.
        activity.checkConditionGeneral.isChecked = true
    }

    private fun payer(activity: PaiementActivity) {
        // pressBtnPayer is an onClick-style handler, so a new View stands in for the clicked
        // button.
        activity.pressBtnPayer(View(activity))
        // The loading dialog closing marks the end of the payment request, whether it succeeded or
        // failed.
        attendre { !activity.dialogLoading.isShowing }
    }

    /**
     * Each entry breaks one field, having repaired the field the entry before it broke, and then
     * pays. So each expected toast is the first validation that fails, in this order: empty email,
     * email format, blank name, card number, expiry, CVC, country, terms.
     */
    @Test
    fun formulaireDonneChaqueMessageDansSonOrdre() {
        val activity = paiement()
        assertEquals("9.99", activity.lblUnitAmount.text.toString())
        assertEquals("Abonnement Premium", activity.lblDescription.text.toString())
        assertEquals(email, activity.txtEmail.text.toString())
        val messages = listOf<Pair<() -> Unit, Int>>(
            { activity.txtEmail.setText("") } to R.string.veuillez_saisir_votre_adresse_mail,
            { activity.txtEmail.setText("jean@") } to R.string.format_email_incorrecte,
            // a name of blanks is no name
            { activity.txtEmail.setText(email); activity.txtNom.setText("   ") } to R.string.veuillez_saisir_votre_nom_complet,
            { activity.txtNom.setText("Jean Dupont"); activity.cardInputWidget.setCardNumber("4242424242424241") } to R.string.le_numero_de_carte_est_invalide,
            { activity.cardInputWidget.setCardNumber("4242424242424242"); activity.cardInputWidget.setExpiryDate(1, 2020) } to R.string.la_date_d_expiration_est_invalide,
            { activity.cardInputWidget.setExpiryDate(12, 2099); activity.cardInputWidget.setCvcCode("12") } to R.string.le_cvc_est_invalid,
            { activity.cardInputWidget.setCvcCode("123") } to R.string.veuillez_renseigner_votre_pays,
            { remplir(activity); activity.checkConditionGeneral.isChecked = false } to R.string.veuillez_accepter_les_Conditions_Générales_de_Vente
        )
        // A failed check only shows a toast; the activity stays open for the next attempt.
        for ((saisie, message) in messages) {
            saisie()
            activity.pressBtnPayer(View(activity))
            assertEquals(app.getString(message), toast())
        }
        // After remplir, the picker has set both the shown name and the two-letter country code.
        assertEquals("France", activity.txtPays.text.toString())
        assertEquals("FR", activity.countryCode)
        // The loading dialog is not left showing after the eight refused attempts.
        assertFalse(activity.dialogLoading.isShowing)
    }

    /**
     * Before setPaid the server refuses the card, and its message is placed inside the
     * paiement_refuse string.
     */
    @Test
    fun carteRefuseeLaisseNonAbonnePuisPayeeAbonne() {
        val activity = paiement()
        remplir(activity)
        payer(activity)
        assertEquals(app.getString(R.string.paiement_refuse, "Votre carte a été refusée."), toast())
        assertFalse(activity.dialogPaiementEffectue.isShowing)
        // Right after the refusal, the subscription screen still shows the free plan, and its
        // subscribe button starts PaiementActivity.
        val abonnement = Robolectric.buildActivity(MonAbonnementActivity::class.java).setup().get()
        attendre { texte(abonnement.window.decorView, R.id.lblTypeAbonnement).isNotEmpty() }
        assertEquals(app.getString(R.string.Abonnement_Gratuit), texte(abonnement.window.decorView, R.id.lblTypeAbonnement))
        assertTrue(visible(abonnement.window.decorView, R.id.btnMAbonner))
        abonnement.findViewById<View>(R.id.btnMAbonner).performClick()
        assertEquals(PaiementActivity::class.java.name, shadowOf(abonnement).nextStartedActivity.component!!.className)

        // The same activity pays again once the server accepts: the success dialog shows,
        // SetupAbonnementReceiver is broadcast, and OK finishes the activity.
        server.setPaid(email)
        payer(activity)
        assertTrue(activity.dialogPaiementEffectue.isShowing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "SetupAbonnementReceiver" })
        cliquer(activity.dialogPaiementEffectue, R.id.btnOk)
        assertTrue(activity.isFinishing)

        // The profile then shows the Premium plan, the next due date one month from today, and no
        // subscribe button.
        val (_, profil) = ouvrirProfil()
        assertEquals("Abonnement Premium", texte(profil, R.id.lblValueStatus))
        assertEquals(echeance, texte(profil, R.id.lblValueProchaineEcheance))
        assertFalse(visible(profil, R.id.btnMAbonner))
    }

    @Test
    fun dejaAbonneNePaiePasDeuxFois() {
        server.setPaid(email)
        val activity = paiement()
        remplir(activity)
        payer(activity)
        assertEquals(app.getString(R.string.tu_est_déjà_abonné), toast())
        assertFalse(activity.dialogPaiementEffectue.isShowing)
    }

    @Test
    fun monAbonnementMontreLEcheanceEtResilieEnFinDePeriode() {
        server.setPaid(email)
        val activity = Robolectric.buildActivity(MonAbonnementActivity::class.java).setup().get()
        val vue = activity.window.decorView
        // The cancel button only appears once the subscription has loaded, so the test holds on it
        // before reading the labels.
        attendre { visible(vue, R.id.btnResilierMonAbonnement) }
        assertEquals("Abonnement Premium", texte(vue, R.id.lblTypeAbonnement))
        assertEquals(echeance, texte(vue, R.id.lblProchaineEcheance))
        assertFalse(visible(vue, R.id.btnMAbonner))

        // Cancelling asks for confirmation; after "yes" the button disappears and the due date
        // label becomes the Annulation_prévue text, then a space, then the date.
        activity.findViewById<View>(R.id.btnResilierMonAbonnement).performClick()
        cliquer(ShadowDialog.getLatestDialog(), R.id.btnOui)
        attendre { !visible(vue, R.id.btnResilierMonAbonnement) }
        assertEquals(app.getString(R.string.Annulation_prévue) + " " + echeance, texte(vue, R.id.lblProchaineEcheance))
        // lblInfoResiliation is nullable, hence the !!; its text ends with the same due date.
        assertTrue(activity.lblInfoResiliation!!.text.endsWith(echeance))
        // A dialog is still showing after the cancellation.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun profilResilieEtDeconnecteVersLaConnexion() {
        server.setPaid(email)
        val (main, profil) = ouvrirProfil()
        // The profile shows the signed-in account's card number and names.
        assertEquals("1000000012345601", texte(profil, R.id.txtCardNumber))
        assertEquals("DUPONT", texte(profil, R.id.txtLastName))
        assertEquals("JEAN", texte(profil, R.id.txtFirstName))

        // The icon opens a menu dialog showing the first name in lower case and the plan.
        main.findViewById<View>(R.id.rlIcon).performClick()
        val menu = ShadowDialog.getLatestDialog()
        assertEquals("jean", menu.findViewById<TextView>(R.id.lblName).text.toString())
        assertEquals("Abonnement Premium", menu.findViewById<TextView>(R.id.lblTypeAbonnement).text.toString())
        // Cancelling from the menu needs the same confirmation, and the profile's due date label
        // changes once the server has answered.
        cliquer(menu, R.id.btnResilierMonAbonnement)
        cliquer(ShadowDialog.getLatestDialog(), R.id.btnOui)
        attendre { texte(profil, R.id.lblValueProchaineEcheance).startsWith(app.getString(R.string.Annulation_prévue)) }
        assertTrue(texte(profil, R.id.lblValueProchaineEcheance).endsWith(echeance))

        // Logging out goes through the menu and a confirmation; afterwards the app is logged out,
        // the authentication screen is started, and the main activity finishes.
        main.findViewById<View>(R.id.rlIcon).performClick()
        cliquer(ShadowDialog.getLatestDialog(), R.id.btnDeconnecter)
        cliquer(ShadowDialog.getLatestDialog(), R.id.btnDone)
        assertFalse(SharedPreferencesUtils.isLoggedIn())
        assertEquals(AuthentificationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
