/*
 * Drives sign-in by e-mail and password, by SMS code and through the Lock dialog, using a local
 * server and a stubbed account store, and checks where each path lands and what it shows when
 * refused. Before each test the server starts with one driver, the accounts are reset to a single
 * verified one, and first use is marked done. The server is closed after each test. Navigation and
 * toasts are awaited with attendre because the sign-in work finishes asynchronously.
 */
package fr.lorverio.qthdriver.auth

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.auth0.android.Auth0
import com.auth0.android.lock.utils.LockException
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.screens.auth.AuthActivity
import fr.lorverio.qthdriver.screens.auth.AuthentificationActivity
import fr.lorverio.qthdriver.screens.auth.LoginCallback
import fr.lorverio.qthdriver.screens.auth.OtpActivity
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.testing.TestCard
import fr.lorverio.qthdriver.testing.attendre
import fr.lorverio.qthdriver.testing.ouvrirProfil
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
import java.io.File
import java.util.Date

/** Each sign-in path to MainActivity, and the ways a sign-in is refused or asks first. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer

    @Before
    fun debut() {
        server = LocalServer.start()
        server.addDriver("d1", EMAIL, PHONE)
        // The accounts and the network-failure switch are reset here because tests change both.
        Auth0.accounts.clear()
        Auth0.networkError = false
        Auth0.addAccount(EMAIL, "secret", PHONE)
        // With first use done, the launcher screens go straight to sign-in instead of the
        // carousel.
        SharedPreferencesUtils.setFirstUse(false)
    }

    @After
    fun fin() {
        server.close()
    }

    /**
     * Waits until some start is recorded, and only peeks, so the following take still finds that
     * start.
     */
    private fun demarree(): Intent? {
        attendre { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Ticks the checkbox before clicking; the success test checks that remember-me ends up stored.
     */
    private fun connexionEmail(email: String, motDePasse: String): AuthActivity {
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.inputEmail).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(motDePasse)
        activity.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        activity.findViewById<Button>(R.id.btnConnexion).performClick()
        return activity
    }

    /**
     * The identifier field also takes a phone number: the SMS-code button hands it to the code
     * screen as the "numTelephone" extra, and the code screen is then built from that intent.
     */
    private fun codeSms(phone: String): OtpActivity {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<EditText>(R.id.inputEmail).setText(phone)
        auth.findViewById<Button>(R.id.btnCodeSms).performClick()
        val intent = demarree()!!
        assertEquals(phone, intent.getStringExtra("numTelephone"))
        return Robolectric.buildActivity(OtpActivity::class.java, intent).setup().get()
    }

    /**
     * Counts the toasts before the action and waits for a new one, so an older toast with the same
     * text cannot pass for the result.
     */
    private fun toastApres(action: () -> Unit): String? {
        val avant = ShadowToast.shownToastCount()
        action()
        attendre { ShadowToast.shownToastCount() > avant }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun emailEtMotDePasseJusquALAccueil() {
        val activity = connexionEmail(EMAIL, "secret")
        assertEquals(MainActivity::class.java.name, demarree()?.component?.className)
        // An account with no paid subscription gets the free-subscription toast.
        assertEquals(app.getString(R.string.Abonnement_Gratuit), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(SharedPreferencesUtils.isLoggedIn() && SharedPreferencesUtils.isSeSouvenirDeMoi())
        assertEquals(EMAIL, StradaApp.getInstance()!!.user.email)
    }

    @Test
    fun connexionsRefusees() {
        // A wrong password, a network failure and an account added with false as its last argument
        // each give their own message.
        assertEquals(app.getString(R.string.email_ou_mot_de_passe_incorrect), toastApres { connexionEmail(EMAIL, "faux") })
        Auth0.networkError = true
        assertEquals(app.getString(R.string.verifier_votre_connexion_internet_et_réessayer), toastApres { connexionEmail(EMAIL, "secret") })
        Auth0.networkError = false
        Auth0.addAccount("nouveau@example.com", "secret", "+33611111111", false)
        assertEquals(app.getString(R.string.votre_adresse_e_mail_n_a_pas_encore_été_validée), toastApres { connexionEmail("nouveau@example.com", "secret") })
        // Signed in, but the user server knows no driver with this e-mail.
        Auth0.addAccount("inconnu@example.com", "secret", "+33622222222")
        // Only the absence of any navigation is checked here, not the toast's text.
        toastApres { connexionEmail("inconnu@example.com", "secret") }
        assertNull(shadowOf(app).nextStartedActivity)
        // The same by SMS code: the user server answers no driver for this phone.
        val otp = codeSms("+33622222222")
        // The code sent to the phone is read back from the stub's record of sent codes.
        otp.findViewById<EditText>(R.id.inputCode).setText(Auth0.sentCodes["+33622222222"])
        assertEquals("utilisateur n'est pas inscrit dans UAM", toastApres { otp.findViewById<Button>(R.id.btnValider).performClick() })

        // Signed in, then the profile request finds no network (e-mail, then Lock): the loader goes
        // and the reason shows.
        Auth0.networkError = true
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // The loader is shown by hand so the test can check that the failing profile request
        // dismisses it.
        auth.loader.show(auth)
        assertEquals(app.getString(R.string.verifier_votre_connexion_internet_et_réessayer), toastApres { auth.getProfile("access", "id") })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val lock = Robolectric.buildActivity(AuthentificationActivity::class.java).setup().get()
        lock.loader.show(lock)
        assertEquals(app.getString(R.string.verifier_votre_connexion_internet_et_réessayer), toastApres { lock.getProfile("access", "id") })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Lock itself reports an error: the sign-in screen shows again.
        lock.findViewById<Button>(R.id.btnLock).performClick()
        // Calls the Lock callback's error path directly, with the message it is expected to show.
        assertEquals("Lock indisponible", toastApres { LoginCallback(lock).onError(LockException("Lock indisponible")) })
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.content).visibility)
    }

    @Test
    fun autreUtilisateurSurLeTelephone() {
        RealmManager.open()
        RealmManager.saveLoginHistory(LoginHistory("autre", 1L))
        connexionEmail(EMAIL, "secret")
        // When the login history holds a different user, a dialog asks before going on. Its
        // continue button is awaited because it appears only after the sign-in answers.
        attendre { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnContinuer) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnContinuer).performClick()
        assertEquals(MainActivity::class.java.name, demarree()?.component?.className)
        // Continuing keeps the driver of the new sign-in, the one seeded as d1.
        assertEquals("d1", StradaApp.getInstance()!!.user.id)
    }

    @Test
    fun codeSmsRenvoyePuisVerifieAbonne() {
        // Marks the seeded e-mail as paid; the SMS path reaches the same driver through its phone.
        server.setPaid(EMAIL)
        val otp = codeSms(PHONE)
        val premier = Auth0.sentCodes[PHONE]
        otp.findViewById<Button>(R.id.btnRenvoyer).performClick()
        // Resending must change the recorded code, and only the newer code is entered, so the test
        // shows a second code was sent before validating with it.
        attendre { Auth0.sentCodes[PHONE] != premier }
        otp.findViewById<EditText>(R.id.inputCode).setText(Auth0.sentCodes[PHONE])
        otp.findViewById<Button>(R.id.btnValider).performClick()
        assertEquals(MainActivity::class.java.name, demarree()?.component?.className)
        // The subscription check found the active subscription (its name is shown, not the free one).
        assertNotEquals(app.getString(R.string.Abonnement_Gratuit), ShadowToast.getTextOfLatestToast())
        assertEquals(PHONE, StradaApp.getInstance()!!.user.phone)
    }

    @Test
    fun lockAvecHistoriqueRechargeLeFichierCarte() {
        server.setPaid(EMAIL)
        // The saved reading points to this file: a five-byte header followed by the test card's
        // 0520 file content.
        val fichier = File(app.filesDir, "F_carte.DDD")
        fichier.writeBytes(byteArrayOf(0x05, 0x20, 0x00, 0x00, 143.toByte()) + TestCard.g1Files().getValue("0520"))
        // A card read earlier by this user (Lock's users are known by their e-mail).
        StradaApp.getInstance()!!.saveUser(User(EMAIL, EMAIL, ""))
        RealmManager.open()
        RealmManager.saveHistory(LectureHistory(fichier.path, CARTE, Date().toString(), EMAIL))
        val activity = Robolectric.buildActivity(AuthentificationActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnLock).performClick()
        // The fields of Lock's dialog are reached through the dialog window's views, by tag.
        val lock = ShadowDialog.getLatestDialog().window!!.decorView
        lock.findViewWithTag<EditText>("email").setText(EMAIL)
        lock.findViewWithTag<EditText>("password").setText("secret")
        lock.findViewWithTag<Button>("login").performClick()
        assertEquals(MainActivity::class.java.name, demarree()?.component?.className)
        val user = StradaApp.getInstance()!!.user
        // The name holds the surname first, before a semicolon; the card number and birth date
        // likewise come from the reloaded card file, not from the sign-in.
        assertEquals(TestCard.SURNAME, user.name.split(";")[0].trim())
        assertTrue(user.cardNumber.startsWith(CARTE))
        assertEquals("15/03/1980", user.date)
        // The paid subscription of the e-mail signed in shows on the Profil tab.
        val (_, profil) = ouvrirProfil()
        assertEquals("Abonnement Premium", profil.findViewById<TextView>(R.id.lblValueStatus).text.toString())
    }

    companion object {
        const val EMAIL = "jean@example.com"
        const val PHONE = "+33600000000"
        /**
         * The first 14 characters of the test card's number, used both as the reading's card
         * number and as the expected prefix of the user's card number.
         */
        val CARTE = TestCard.CARD_NUMBER.take(14)
    }
}
