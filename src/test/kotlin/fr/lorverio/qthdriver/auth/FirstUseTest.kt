/*
 * Tests where the launcher activity sends the user, based on the stored first-use, logged-in and
 * remember-me flags, and the first-use carousel through the terms dialog to sign-in. Each route is
 * read from the next activity start that Robolectric recorded. No recorded start means the
 * launcher stayed on its own sign-in content.
 */
package fr.lorverio.qthdriver.auth

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.auth.AuthentificationActivity
import fr.lorverio.qthdriver.screens.caroussel.FirstUse
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's three routes, and first use through the terms dialog to sign-in. */
@RunWith(RobolectricTestRunner::class)
class FirstUseTest {
    /**
     * Takes the latest recorded start off the queue, so each call sees only starts made since the
     * previous call.
     */
    private fun demarree(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Builds and starts the launcher, then returns the class it forwarded to, or null when it
     * stayed put.
     */
    private fun lanceur(): String? {
        Robolectric.buildActivity(AuthentificationActivity::class.java).setup()
        return demarree()?.component?.className
    }

    @Test
    fun premiereUtilisationVaAuCarrousel() {
        // With untouched preferences the app counts as a first use, so the carousel is chosen.
        assertEquals(FirstUse::class.java.name, lanceur())
    }

    @Test
    fun utilisateurMemoriseVaALAccueil() {
        SharedPreferencesUtils.setFirstUse(false)
        SharedPreferencesUtils.setLoggedIn(true)
        SharedPreferencesUtils.setSeSouvenirDeMoi(true)
        // All three flags are needed to skip sign-in: not first use, logged in, and remember-me.
        assertEquals(MainActivity::class.java.name, lanceur())
    }

    @Test
    fun sansSeSouvenirOuDeconnecteResteALaConnexion() {
        SharedPreferencesUtils.setFirstUse(false)
        SharedPreferencesUtils.setLoggedIn(true)
        val activity = Robolectric.buildActivity(AuthentificationActivity::class.java).setup().get()
        // Logged in but without remember-me, nothing is started and the sign-in content is
        // visible.
        assertNull(demarree())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.content).visibility)
        // Signed out: the remembered flag stays, but sign-in is asked again
        SharedPreferencesUtils.setLoggedIn(false)
        SharedPreferencesUtils.setSeSouvenirDeMoi(true)
        assertNull(lanceur())
    }

    @Test
    fun carrouselPuisConditionsVersConnexion() {
        val activity = Robolectric.buildActivity(FirstUse::class.java).setup().get()
        val suivant = activity.findViewById<Button>(R.id.btn_suivant)
        suivant.performClick()
        suivant.performClick()
        // Two clicks on next reach the last page, where the button's label becomes the finish
        // text.
        assertEquals(activity.getString(R.string.termin), suivant.text.toString())
        // Skip then finish, quickly: the terms show once
        activity.findViewById<View>(R.id.passer).performClick()
        suivant.performClick()
        // The dialog fragment appears through a fragment transaction, so the main looper must run
        // before the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val vue = (activity.supportFragmentManager.findFragmentByTag("CustomDialog") as DialogFragment).requireView()
        val accepter = vue.findViewById<Button>(R.id.acceptation_termes)

        val caseACocher = vue.findViewById<CheckBox>(R.id.checkBox)
        // With the box still unticked, accepting starts nothing.
        accepter.performClick()
        assertNull(demarree())
        // Ticked then unticked: accepting still does nothing
        caseACocher.performClick()
        caseACocher.performClick()
        accepter.performClick()
        assertNull(demarree())

        caseACocher.performClick()
        accepter.performClick()
        assertEquals(AuthentificationActivity::class.java.name, demarree()?.component?.className)
        // Accepting also clears the first-use flag, so the next launch takes one of the other two
        // routes.
        assertFalse(SharedPreferencesUtils.isFirstUse())
    }
}
