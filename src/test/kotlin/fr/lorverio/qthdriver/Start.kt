/*
 * Boots the app under Robolectric against a freshly started local server that holds one seeded
 * driver, with a matching sign-in account, then prints the screen it ends on. It launches the
 * activity named by the package's launch intent and follows at most one onward start. It then
 * walks the visible view tree and prints each non-blank text.
 */
package fr.lorverio.qthdriver

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.auth0.android.Auth0
import localserver.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start (not part of the test run): the app from its launcher activity under Robolectric, with
 * the local server running and the app pointed at it; prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val server = LocalServer.start()
        server.addDriver("driver-1", "jean.dupont@example.com", "+33600000000", "F1000000012345", "JEAN", "DUPONT")
        Auth0.addAccount("jean.dupont@example.com", "motdepasse", "+33600000000")
        println("Serveur local : ${server.baseUrl}")
        println("Compte de connexion : jean.dupont@example.com / motdepasse (SMS : +33600000000)")

        val app = RuntimeEnvironment.getApplication()
        // The launch intent and its component are forced non-null, so a package without a launcher
        // activity fails here with a NullPointerException.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup runs the activity through create, start and resume; only one onward start is
        // followed after that, not any start made by the second screen.
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // The launcher hands a first-time user on to the next screen.
        shadowOf(activity).nextStartedActivity?.let { next ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Écran : ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        server.close()
    }

    private fun printTexts(view: View) {
        // A hidden or gone view is skipped together with its whole subtree, so texts from inactive
        // parts of the screen are never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
