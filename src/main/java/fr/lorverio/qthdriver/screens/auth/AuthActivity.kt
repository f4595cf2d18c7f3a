/*
 * One input field serves as the e-mail for the password login and as the phone number for the SMS
 * code. Each button validates the field, shows the loader and starts an Auth0 request whose
 * callbacks reach back into this activity. AuthActivityAuthSuccess sets the clients and calls
 * getProfile. The profile handler then calls readFile, checkUserAbonnéOrNot or
 * showDialogMultiUsers.
 */
package fr.lorverio.qthdriver.screens.auth

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.management.UsersAPIClient
import com.auth0.android.result.UserProfile
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.Item
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.network.StradaApi
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.utils.Loader

/**
 * Sign-in by e-mail and password, or by a code sent by SMS to the phone number typed in the same
 * field (OtpActivity checks the code).
 */
class AuthActivity : AppCompatActivity() {
    var loader: Loader = Loader.getInstance()
    lateinit var manager: CredentialsManager
    lateinit var auth0: Auth0
    var usersClient: UsersAPIClient? = null
    /**
     * Set only by initStradaApi. checkUserAbonnéOrNot reads it, so the login success handler must
     * call initStradaApi before the profile flow gets that far.
     */
    private lateinit var stradaApi: StradaApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        auth0 = Auth0(this)
        manager = CredentialsManager(this)
        val inputEmail = findViewById<AppCompatEditText>(R.id.inputEmail)
        val password = findViewById<AppCompatEditText>(R.id.password)
        findViewById<Button>(R.id.btnConnexion).setOnClickListener {
            val email = inputEmail.text.toString().trim()
            // The password is checked with isNullOrEmpty and is not trimmed, so spaces are sent as
            // typed. The error always appears on the email field.
            if (email.isEmpty() || password.text.isNullOrEmpty()) {
                inputEmail.error = getString(R.string.veuillez_remplir_tous_les_champs)
                return@setOnClickListener
            }
            loader.show(this)
            AuthenticationAPIClient(auth0).login(email, password.text.toString()).start(AuthActivityAuthCallback(this))
        }
        findViewById<Button>(R.id.btnCodeSms).setOnClickListener {
            val phone = inputEmail.text.toString().trim()
            if (phone.isEmpty()) {
                inputEmail.error = getString(R.string.input_error_required)
                return@setOnClickListener
            }
            loader.show(this)
            // The same field's trimmed text is sent as the phone number, and its format is not
            // checked here.
            AuthenticationAPIClient(auth0).passwordlessWithSMS(phone).start(AuthActivityPasswordlessCodeCallback(this))
        }
    }

    fun initStradaApi() {
        stradaApi = StradaApiFactory().create()
    }

    fun getProfile(accessToken: String, idToken: String) {
        AuthenticationAPIClient(auth0).userInfo(accessToken).start(AuthActivityProfileCallback(this, idToken))
    }

    fun readFile(bytes: ByteArray) = lireFichierCarte(bytes)

    fun checkUserAbonnéOrNot(idToken: String, userId: String?, profile: UserProfile, item: Item) {
        // Only profile.email and the checkbox state reach verifierAbonnement, together with
        // stradaApi and the loader.
        verifierAbonnement(this, stradaApi, profile.email, loader, findViewById<CheckBox>(R.id.checkbox).isChecked)
    }

    fun showDialogMultiUsers(idToken: String, profile: UserProfile, item: Item) {
        dialogMultiUtilisateurs(this) {
            loader.show(this)
            // item.id and item.email are asserted non-null and throw if the server left them out;
            // the phone starts empty.
            nouvelUtilisateur(User(item.id!!, item.email!!, ""), item.id)
            checkUserAbonnéOrNot(idToken, item.id, profile, item)
        }
    }
}
