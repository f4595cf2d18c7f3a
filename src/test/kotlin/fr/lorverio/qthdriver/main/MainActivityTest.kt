/*
 * Robolectric tests that drive the signed-in main screen. Each test starts a fresh local server
 * and signs in the same email before building MainActivity, and closes the server afterwards.
 * Small helpers build the activity through its lifecycle, click a view and then let the main
 * looper run, read the fragment held in the main container, and take the next intent the activity
 * started. The tests cover moving between fragments with their titles and links, settings that are
 * read from and written to SharedPreferencesUtils, and comment editing stored in RealmManager with
 * Paper queues waiting for sync.
 */
package fr.lorverio.qthdriver.main

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.Comments
import fr.lorverio.qthdriver.screens.UnderConstractionActivity
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.screens.home.ReaderActivityKotlin
import fr.lorverio.qthdriver.screens.home.fragments.AboutFragment
import fr.lorverio.qthdriver.screens.home.fragments.DocumentFragment
import fr.lorverio.qthdriver.screens.home.fragments.ProfilFragment
import fr.lorverio.qthdriver.screens.home.fragments.SettingsFragment
import fr.lorverio.qthdriver.screens.home.fragments.UnderConstraFragment
import fr.lorverio.qthdriver.screens.home.fragments.boutique.BoutiqueFragment
import fr.lorverio.qthdriver.screens.home.fragments.boutique.DetailProduitFragment
import fr.lorverio.qthdriver.screens.infos_personnelles.InfoPersonnellesActivity
import fr.lorverio.qthdriver.screens.paiement.OdooActivity
import fr.lorverio.qthdriver.testing.connecter
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import io.paperdb.Paper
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
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Replaced before every test by signIn and closed by stop, so no test sees another's server;
     * lateinit because it only exists once the runner calls signIn.
     */
    private lateinit var server: LocalServer
    /**
     * Used to sign in, as the owner of the seeded comments, and as the last segment of the online
     * subscription URL.
     */
    private val email = "jean@example.com"

    /**
     * The server is started before connecter signs the email in, and every test below assumes that
     * signed-in state.
     */
    @Before
    fun signIn() {
        server = LocalServer.start()
        connecter(email)
    }

    /**
     * JUnit runs this even when the test fails, so the server started in signIn is always closed.
     */
    @After
    fun stop() = server.close()

    /**
     * Advances Robolectric's paused main looper by 100 ms, which runs tasks posted now or with
     * delays up to that. The helpers call it so that fragment commits and posted UI updates have
     * landed before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * setup() takes the activity through create, start, resume and visible; the idle afterwards
     * attaches the fragment committed during startup, so shown() finds the document screen.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * A view missing from the activity makes findViewById return null, and performClick then fails
     * with a NullPointerException.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * The fragment currently in R.id.mainContainer; the !! fails the test when the container is
     * empty.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.mainContainer)!!

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * following started activity. When nothing was started it returns null, and the callers'
     * component!! fails.
     */
    private fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * One activity visits every screen in a fixed order because some checks depend on the screen
     * before, such as the read-card button that About hides and Documents shows again.
     */
    @Test
    fun eachFragmentShowsWithItsTitleAndItsLinks() {
        val activity = main()
        val title = activity.findViewById<TextView>(R.id.txttitle)
        assertTrue(activity.shown() is DocumentFragment)
        // The document screen's two buttons start activities rather than swapping fragments, so
        // their intents are read back in the order they were started.
        activity.click(R.id.btnReadCard)
        assertEquals(ReaderActivityKotlin::class.java.name, activity.started().component!!.className)
        activity.click(R.id.btnIconToolbar)
        assertEquals(UnderConstractionActivity::class.java.name, activity.started().component!!.className)

        activity.click(R.id.floatingActionButtonSettings)
        assertTrue(activity.shown() is SettingsFragment)
        assertEquals("Paramètres", title.text.toString())

        activity.click(R.id.btnNavAPropos)
        assertTrue(activity.shown() is AboutFragment)
        assertEquals("À propos", title.text.toString())
        // About hides the read-card button; the version label is compared with a literal, so it
        // must change whenever the app's version name does.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnReadCard).visibility)
        assertEquals("3.1.8", activity.findViewById<TextView>(R.id.txtVersionName).text.toString())
        // Each legal button starts an ACTION_VIEW intent whose URL ends with the page paired with
        // it; started() consumes one intent per click, so the three checks cannot mix up their
        // intents.
        for ((button, page) in listOf(R.id.btnCGU to "cgu", R.id.btnCGV to "cgv", R.id.btnPolitiqueConfidentialite to "politique-confidentialite")) {
            activity.click(button)
            val link = activity.started()
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals("https://www.app-vendor.example/$page", link.dataString)
        }

        // The activities button shows UnderConstraFragment, while the title it sets reads
        // "Document".
        activity.click(R.id.btnNavActivites)
        assertTrue(activity.shown() is UnderConstraFragment)
        assertEquals("Document", title.text.toString())

        activity.click(R.id.btnNavBoutique)
        assertTrue(activity.shown() is BoutiqueFragment)
        assertEquals("Boutique", title.text.toString())
        // The WebView shadow records the last URL given to loadUrl, so the shop address is checked
        // without any network access.
        assertEquals("https://www.shop.example/", shadowOf(activity.findViewById<WebView>(R.id.webview_odoo)).lastLoadedUrl)
        // The product detail button replaces the boutique with DetailProduitFragment in the same
        // container.
        activity.click(R.id.btnDetailProduit)
        assertTrue(activity.shown() is DetailProduitFragment)

        // Back on the first screen, what the other screens hid shows again.
        activity.click(R.id.btnNavDocuments)
        assertTrue(activity.shown() is DocumentFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnReadCard).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.floatingActionButtonSettings).visibility)

        // Last: the profile asks the payment server and answers later.
        activity.findViewById<View>(R.id.btnNavProfil).performClick()
        // Unlike the click helper, this idle does not move the clock forward: it runs every task
        // already due on the main looper, including what the profile request has posted back by
        // now.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown() is ProfilFragment)
        assertEquals("Profil", title.text.toString())
        // btnPlus is looked up on the activity and must be visible once the profile is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnPlus).visibility)
    }

    /**
     * The five preferences are stored before the activity exists, so the settings fragment reads
     * them when it first shows.
     */
    @Test
    fun settingsShowAndStoreEachValueAndLeadToTheUserScreens() {
        SharedPreferencesUtils.setNightStart("21:00")
        SharedPreferencesUtils.setNightend("05:30")
        SharedPreferencesUtils.setHeureNotification("07:45")
        SharedPreferencesUtils.setTimeModeHHMM(true)
        SharedPreferencesUtils.setPopupShowDispatcherFile(true)
        val activity = main()
        activity.click(R.id.floatingActionButtonSettings)
        val nightStart = activity.findViewById<TextView>(R.id.txtNightStart)
        val nightEnd = activity.findViewById<TextView>(R.id.txtNightEnd)
        val notification = activity.findViewById<TextView>(R.id.txtHeureNotification)
        val dispatcher = activity.findViewById<SwitchCompat>(R.id.switchDispatcherFile)
        assertEquals("21:00", nightStart.text.toString())
        assertEquals("05:30", nightEnd.text.toString())
        assertEquals("07:45", notification.text.toString())
        assertTrue(activity.findViewById<RadioButton>(R.id.radioHHMM).isChecked)
        assertTrue(dispatcher.isChecked)

        // Picks a time in the field's picker; gives the time it opened at.
        fun pick(field: TextView, hour: Int, minute: Int): Pair<Int, Int> {
            field.performClick()
            // getLatestDialog returns the dialog shown most recently; the cast fails if the field
            // opened anything other than a TimePickerDialog.
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            // Read before updateTime, so the pair is the time the picker opened at and not the
            // time the test picks.
            val opened = shadowOf(picker).hourOfDay to shadowOf(picker).minute
            picker.updateTime(hour, minute)
            // Only the positive button commits the picked time to the field and to the stored
            // preference.
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            return opened
        }
        // Hour 22 and minute 5 come back zero-padded as "22:05", both on screen and in the
        // preference.
        pick(nightStart, 22, 5)
        assertEquals("22:05", nightStart.text.toString())
        assertEquals("22:05", SharedPreferencesUtils.getNightStart())
        // A zero minute and a one-digit hour give "06:00".
        pick(nightEnd, 6, 0)
        assertEquals("06:00", nightEnd.text.toString())
        assertEquals("06:00", SharedPreferencesUtils.getNightend())
        // The notification picker opens at the stored time.
        assertEquals(7 to 45, pick(notification, 8, 7))
        assertEquals("08:07", notification.text.toString())
        assertEquals("08:07", SharedPreferencesUtils.getHeureNotification())

        // Each radio writes its mode as soon as it is clicked; switching to decimal and then back
        // checks both directions.
        activity.findViewById<RadioButton>(R.id.radioDecimal).performClick()
        assertFalse(SharedPreferencesUtils.isTimeModeHHMM())
        activity.findViewById<RadioButton>(R.id.radioHHMM).performClick()
        assertTrue(SharedPreferencesUtils.isTimeModeHHMM())
        // The switch starts checked from the stored preference, so one click turns it off and
        // stores false.
        dispatcher.performClick()
        assertFalse(SharedPreferencesUtils.isPopupShowDispatcherFile())
        // Shown again, each setting reads back its own value
        activity.click(R.id.floatingActionButtonSettings)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioHHMM).isChecked)
        assertFalse(activity.findViewById<SwitchCompat>(R.id.switchDispatcherFile).isChecked)

        // The personal information activity is built from the intent that the button started; its
        // name and card fields hold the account that connecter signed in.
        activity.click(R.id.btnInfosPersonnelles)
        val infos = activity.started()
        val infosActivity = Robolectric.buildActivity(InfoPersonnellesActivity::class.java, infos).setup().get()
        assertEquals("DUPONT", infosActivity.findViewById<TextView>(R.id.inputNom).text.toString())
        assertEquals("JEAN", infosActivity.findViewById<TextView>(R.id.inputPrénom).text.toString())
        assertEquals("1000000012345601", infosActivity.findViewById<TextView>(R.id.inputNumeroCarte).text.toString())
        // The subscription page's URL ends with the signed-in email.
        activity.click(R.id.btnAbonnementEnLigne)
        val odoo = Robolectric.buildActivity(OdooActivity::class.java, activity.started()).setup().get()
        assertEquals("https://www.shop.vendor.example/vendor/sub/$email", shadowOf(odoo.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun notificationPickerKeepsTheParsedHourAndSaysWhatFailed() {
        val activity = main()
        activity.click(R.id.floatingActionButtonSettings)
        // On a fresh install nothing is stored: the picker opens at the current time.
        activity.findViewById<View>(R.id.txtHeureNotification).performClick()
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), shadowOf(ShadowDialog.getLatestDialog() as TimePickerDialog).hourOfDay)
        // A stored value with an hour but no minutes: the picker still opens at the hour it could
        // parse, 7, and a toast reports the failure. Only the toast's presence is asserted, not
        // its wording.
        SharedPreferencesUtils.setHeureNotification("07")
        activity.findViewById<View>(R.id.txtHeureNotification).performClick()
        assertEquals(7, shadowOf(ShadowDialog.getLatestDialog() as TimePickerDialog).hourOfDay)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun commentsEditRefusesEmptyTextThenSavesAndDeleteRemoves() {
        // Realm is opened only to seed three comments for the signed-in email, and closed before
        // the activity is built and loads them.
        RealmManager.open()
        RealmManager.UpdateComments(Comments("c1", "01/02/2024", "Pause oubliée", email))
        RealmManager.UpdateComments(Comments("c2", "02/02/2024", "Ferry", email))
        RealmManager.UpdateComments(Comments("c3", "03/02/2024", "Douane", email))
        RealmManager.close()
        val activity = main()
        activity.click(R.id.floatingActionButtonSettings)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerComments)
        assertEquals(3, list.adapter!!.itemCount)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun text(position: Int) = row(position).findViewById<TextView>(R.id.txtComment).text.toString()
        // The test does not rely on the list's order, so it finds the row showing c1: index 0 if
        // c1 is first, otherwise index 1.
        val edited = if (text(0) == "Pause oubliée") 0 else 1

        row(edited).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.InputComment)
        assertEquals("Pause oubliée", input.text.toString())
        // With empty text, Done keeps the dialog open and queues nothing. Paper's read returns the
        // given empty list while the key is absent.
        input.setText("")
        dialog.findViewById<Button>(R.id.btnDone).performClick()
        assertTrue(dialog.isShowing)
        assertTrue(Paper.book().read("comments_no_synchronized", ArrayList<Comments>()).isEmpty())

        // With real text, Done updates c1 in Realm, queues c1 alone for sync, closes the dialog
        // once the looper runs, and refreshes the row.
        input.setText("Pause de 45 min")
        dialog.findViewById<Button>(R.id.btnDone).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("Pause de 45 min", RealmManager.loadComments(email).first { it.commID == "c1" }.comment)
        assertEquals(listOf("c1"), Paper.book().read("comments_no_synchronized", ArrayList<Comments>()).map { it.commID })
        assertEquals("Pause de 45 min", text(edited))

        // Deleting shows a toast, records "id:email" in comments_deleted, removes c1 from the sync
        // queue, and leaves c2 then c3 in Realm, so "Ferry" moves up to position 0.
        row(edited).findViewById<View>(R.id.btnDelete).performClick()
        idle()
        assertEquals("Commentaire supprimé", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("c1:$email"), Paper.book().read("comments_deleted", ArrayList<String>()))
        assertTrue(Paper.book().read("comments_no_synchronized", ArrayList<Comments>()).isEmpty())
        assertEquals(listOf("c2", "c3"), RealmManager.loadComments(email).map { it.commID })
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Ferry", text(0))
        // Deleted, then the row that moves up is tapped at once (before the list is shown again):
        // it edits the comment it shows.
        row(0).findViewById<View>(R.id.btnDelete).performClick()
        row(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.InputComment).setText("Douane 2h")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDone).performClick()
        // Only one comment is left, holding the new text: the delete removed "Ferry", and the tap
        // edited "Douane", the comment the row showed.
        assertEquals(listOf("Douane 2h"), RealmManager.loadComments(email).map { it.comment })
        // broadcastIntents keeps every broadcast sent in this test, so each action only has to
        // appear at least once.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }
        assertTrue(sent.containsAll(listOf("SYNCHRONIZE_DATA_COMMENTS", "DELETE_COMMENT")))
    }
}
