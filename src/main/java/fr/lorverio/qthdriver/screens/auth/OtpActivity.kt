/*
 * Second step of phone sign-in. The number comes from the intent. Validate sends it with the typed
 * code to the Auth0 client, and Resend asks for a new SMS. Each button shows the shared loader and
 * hands the result to a callback built with this activity. stradaApi must be set through
 * initStradaApi before getProducts or the multi-user continue path runs, or the lateinit access
 * throws.
 */
package fr.lorverio.qthdriver.screens.auth

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.Item
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.network.StradaApi
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.utils.Loader

/**
 * Checks the code sent by SMS to numTelephone (AuthCallback), or sends it again
 * (PasswordlessCodeCallback).
 */
class OtpActivity : AppCompatActivity() {
    var loader: Loader = Loader.getInstance()
    lateinit var manager: CredentialsManager
    lateinit var auth0: Auth0
    lateinit var numTelephone: String
    private lateinit var stradaApi: StradaApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        auth0 = Auth0(this)
        manager = CredentialsManager(this)
        // A missing extra leaves an empty number, which is still displayed and sent.
        numTelephone = intent.getStringExtra("numTelephone") ?: ""
        findViewById<TextView>(R.id.txtNumero).text = getString(R.string.auth_code_envoye_au, numTelephone)
        findViewById<Button>(R.id.btnValider).setOnClickListener {
            val code = findViewById<AppCompatEditText>(R.id.inputCode).text.toString().trim()
            // The code is trimmed first, so a code of blanks counts as empty and no request is
            // made.
            if (code.isEmpty()) {
                findViewById<AppCompatEditText>(R.id.inputCode).error = getString(R.string.input_error_required)
                return@setOnClickListener
            }
            loader.show(this)
            AuthenticationAPIClient(auth0).loginWithPhoneNumber(numTelephone, code).start(AuthCallback(this))
        }
        findViewById<Button>(R.id.btnRenvoyer).setOnClickListener {
            loader.show(this)
            AuthenticationAPIClient(auth0).passwordlessWithSMS(numTelephone).start(PasswordlessCodeCallback(this))
        }
    }

    fun initStradaApi() {
        stradaApi = StradaApiFactory().create()
    }

    fun readFile(bytes: ByteArray) = lireFichierCarte(bytes)

    fun getProducts(idToken: String, item: Item) {
        // Remember-me is forced on for phone sign-in; a null e-mail is passed as an empty string.
        verifierAbonnement(this, stradaApi, item.email ?: "", loader, true)
    }

    fun showDialogMultiUsers(idToken: String, item: Item) {
        dialogMultiUtilisateurs(this) {
            loader.show(this)
            // item.id must be non-null: it becomes both the user id and the login id kept in
            // history.
            nouvelUtilisateur(User(item.id!!, item.email ?: "", numTelephone), item.id)
            getProducts(idToken, item)
        }
    }
}
