/*
 * Test helpers: connecter stores a signed-in driver where the app and the Auth0 credentials store
 * read it, ouvrirProfil opens MainActivity on its profile tab, and attendre steps Robolectric's
 * main looper until a condition holds, which ouvrirProfil uses to wait for the tab's fields.
 */
package fr.lorverio.qthdriver.testing

import android.os.Looper
import android.view.View
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.result.Credentials
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for at most 15 s, then asserts it. */
fun attendre(condition: () -> Boolean) {
    val limite = System.currentTimeMillis() + 15000
    // The condition is checked before each pass, so one that is already true returns without
    // running the looper.
    while (!condition() && System.currentTimeMillis() < limite) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checked once more after the deadline, so a condition that never held fails with a bare
    // AssertionError.
    assertTrue(condition())
}

/** Signs a driver in as the app keeps it: the user, Auth0's credentials, the id token and the logged-in flag. */
fun connecter(email: String = "jean@example.com", carte: String = "1000000012345601") {
    StradaApp.getInstance()!!.saveUser(User("id1", email, "+33600000000").apply { cardNumber = carte; name = "DUPONT;JEAN" })
    CredentialsManager(RuntimeEnvironment.getApplication()).saveCredentials(Credentials("id-token", "access-token", "refresh-token"))
    SharedPreferencesUtils.setIdToken("id-token")
    SharedPreferencesUtils.setLoggedIn(true)
}

/** Opens the Profil tab of a new MainActivity and waits until it shows the subscription's due date; gives the activity and the tab's view. */
fun ouvrirProfil(): Pair<MainActivity, View> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.btnNavProfil).performClick()
    // Looked up again on each call, since the fragment in mainContainer can change after the
    // click; !! fails if the container is empty.
    val profil = { main.supportFragmentManager.findFragmentById(R.id.mainContainer)!!.requireView() }
    attendre { profil().findViewById<View>(R.id.lblValueProchaineEcheance)?.visibility == View.VISIBLE }
    return main to profil()
}
