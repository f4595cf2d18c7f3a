/*
 * Routes the user at launch: first use goes to the carousel, a remembered login goes to
 * MainActivity, and anyone else sees the sign-in buttons. Lock results come back through
 * LoginCallback. getProfile then sends the userinfo request, whose result goes to ProfileCallback
 * together with the idToken.
 */
package fr.lorverio.qthdriver.screens.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.lock.Lock
import com.auth0.android.management.UsersAPIClient
import com.auth0.android.result.UserProfile
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.screens.caroussel.FirstUse
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.Loader
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

/**
 * The launcher: first use goes to FirstUse, a signed-in user who asked to be remembered to
 * MainActivity, anyone else signs in here (Lock), or by e-mail or SMS code (AuthActivity).
 */
class AuthentificationActivity : AppCompatActivity() {
    var loader: Loader = Loader.getInstance()
    var manager: CredentialsManager? = null
    lateinit var auth0: Auth0
    var usersClient: UsersAPIClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check comes first, so a first launch shows the carousel even if the login flags are
        // set. finish removes this screen from Back, and return skips the layout.
        if (SharedPreferencesUtils.isFirstUse()) {
            startActivity(Intent(this, FirstUse::class.java))
            finish()
            return
        }
        // Both flags are needed: a user who is logged in without remember-me still sees the
        // sign-in buttons.
        if (SharedPreferencesUtils.isLoggedIn() && SharedPreferencesUtils.isSeSouvenirDeMoi()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_authentification)
        auth0 = Auth0(this)
        manager = CredentialsManager(this)
        findViewById<Button>(R.id.btnLock).setOnClickListener {
            // LoginCallback shows the content again when Lock is cancelled.
            findViewById<ConstraintLayout>(R.id.content).visibility = View.INVISIBLE
            Lock.newBuilder(auth0, LoginCallback(this)).build(this).show()
        }
        findViewById<Button>(R.id.btnEmailSms).setOnClickListener {
            // AuthActivity starts without finishing this screen, so Back returns here.
            startActivity(Intent(this, AuthActivity::class.java))
        }
    }

    fun getProfile(accessToken: String, idToken: String) {
        // Lock is done: the screen shows again under the loader, for whatever comes next.
        findViewById<View>(R.id.content).visibility = View.VISIBLE
        AuthenticationAPIClient(auth0).userInfo(accessToken).start(ProfileCallback(this, idToken))
    }

    fun readFile(bytes: ByteArray) = lireFichierCarte(bytes)

    fun getProducts(idToken: String, email: String, profile: UserProfile) {
        // A new StradaApi is built on every call, and null is passed where AuthActivity passes its
        // remember-me checkbox state.
        verifierAbonnement(this, StradaApiFactory().create(), email, loader, null)
    }

    fun showDialogMultiUsers(idToken: String, profile: UserProfile) {
        dialogMultiUtilisateurs(this) {
            loader.show(this)
            // The profile email serves as both the user id and the email here, whereas
            // AuthActivity uses the UAM driver id.
            nouvelUtilisateur(User(profile.email, profile.email, ""), profile.email)
            getProducts(idToken, profile.email, profile)
        }
    }
}
