/*
 * Decides where a password-login user goes once the profile is known. For a verified email it asks
 * the UAM API for the DRIVER with that email. It then either wipes local data and the saved user
 * and takes over the phone for this driver, or shows the multi-user dialog. A new owner with a
 * reading history has the newest card file read and lands on MainActivity; one without history
 * goes through checkUserAbonnéOrNot. Every failure closes the loader and shows a Toast.
 */
package fr.lorverio.qthdriver.screens.auth

import android.content.Intent
import android.widget.CheckBox
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.auth0.android.result.UserProfile

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.network.UAMApi
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

import java.io.File
import java.util.Calendar
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AuthActivityProfileSuccess(
    private val callback: AuthActivityProfileCallback,
    private val payload: UserProfile?
) : Runnable {
    /**
     * This runs on the UI thread. Only a verified email leads to the driver lookup; every exit
     * path dismisses the loader or leaves the screen.
     */
    override fun run() {
        // payload!! throws on a null profile.
        if (payload!!.isEmailVerified) {
            // The coroutine is tied to the activity lifecycle, so it is cancelled if the activity
            // is destroyed.
            callback.activity.lifecycleScope.launch(Dispatchers.Main) {
                try {
                    val api = UAMApi.create()
                    val email = payload.email
                    // The ID token, not the access token, is sent as the bearer credential.
                    val bearer = "Bearer ${callback.idToken}"
                    val response = api.getDriverByEmail(email, "DRIVER", bearer)
                    // Only 200 counts as success; any other status is shown as its numeric code.
                    if (response.code() == 200) {
                        val item = response.body()
                        if (item != null) {
                            // Recorded before the user check, so both the takeover path and the
                            // dialog path remember that e-mail was the last sign-in method.
                            SharedPreferencesUtils.setLastMethodeConnexionIsEmail(true)
                            // Opened before the login-history check, which is the first
                            // RealmManager read here.
                            RealmManager.open()
                            // When this check is false, local data and the saved user are wiped
                            // and replaced by this driver. Otherwise, the multi-user dialog is
                            // shown.
                            if (!RealmManager.isAppLoginHistoryContainTwoUsers(item.id)) {
                                // The local store and the saved user are both cleared before the
                                // new user is saved, so the clear cannot remove the new driver.
                                RealmManager.clear()
                                StradaApp.instance?.clearUser()

                                SharedPreferencesUtils.setSCANNEDInFirstTime(false)
                                // This throws if the server returned a driver without an id or
                                // email.
                                StradaApp.instance!!.saveUser(User(item.id!!, item.email!!, ""))

                                val histories = RealmManager.loadHistoryByUser(item.id)
                                // The loaded histories are copied into an ArrayList so they can be
                                // sorted in place.
                                val lectureHistoryArrayList = ArrayList<LectureHistory>()
                                lectureHistoryArrayList.addAll(histories)
                                // The list uses LectureHistory's natural order, and element 0 is
                                // the file read below.
                                Collections.sort(lectureHistoryArrayList)
                                val timeInMillis = Calendar.getInstance().timeInMillis
                                // Saved before the history branch, so the sign-in is recorded on
                                // both the MainActivity path and the subscription path.
                                RealmManager.saveLoginHistory(LoginHistory(item.id, timeInMillis))
                                // With at least one reading history, the app goes straight to
                                // MainActivity. Otherwise, the subscription check decides the next
                                // step.
                                if (lectureHistoryArrayList.size > 0) {
                                    // These two flags are set only on this path. Together they let
                                    // AuthentificationActivity jump straight to MainActivity at
                                    // the next launch.
                                    SharedPreferencesUtils.setLoggedIn(true)
                                    SharedPreferencesUtils.setSeSouvenirDeMoi(callback.activity.findViewById<CheckBox>(R.id.checkbox).isChecked)
                                    // Example: for entries with times 1000 and 2000, element 0 is
                                    // the 2000 entry, and its file path is read in full.
                                    val file = lectureHistoryArrayList.get(0).file
                                    // The whole file is read into memory. A missing file throws
                                    // and is reported by the catch below.
                                    callback.activity.readFile(File(file).readBytes())
                                    // MainActivity starts only after readFile returns. If readFile
                                    // throws, the catch shows the error and the user stays on this
                                    // screen.
                                    val intent = Intent(callback.activity, MainActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    // Together, these flags leave MainActivity alone in a new
                                    // task, so Back does not return to login.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    callback.activity.startActivity(intent)
                                    callback.activity.loader.dismiss()
                                    callback.activity.finish()
                                    // This exits only the coroutine, not run().
                                    return@launch
                                }
                                // With no reading history, the loader stays up while
                                // checkUserAbonnéOrNot takes over, using the stradaApi set in
                                // AuthActivityAuthSuccess.
                                callback.activity.checkUserAbonnéOrNot(
                                    callback.idToken,
                                    item.id,
                                    payload,
                                    item
                                )
                                return@launch
                            }
                            // Reached when isAppLoginHistoryContainTwoUsers(item.id) is true.
                            // Nothing is cleared or saved here; the dialog's confirm block shows
                            // the loader again and saves this driver.
                            callback.activity.loader.dismiss()
                            callback.activity.showDialogMultiUsers(
                                callback.idToken,
                                payload,
                                item
                            )
                            return@launch
                        }
                        // A 200 with an empty body means the email has no UAM driver.
                        callback.activity.loader.dismiss()
                        // The message is a literal rather than a string resource, so it is not
                        // localized.
                        Toast.makeText(
                            callback.activity,
                            "utilisateur n'est pas inscrit dans UAM",
                            Toast.LENGTH_LONG
                        ).show()
                        return@launch
                    }
                    // Example: a 401 response shows the Toast text "401".
                    callback.activity.loader.dismiss()
                    Toast.makeText(
                        callback.activity,
                        response.code().toString(),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {
                    // Any exception, including null assertions above, ends here with its message
                    // shown.
                    callback.activity.loader.dismiss()
                    // The launch uses Dispatchers.Main, so this catch and every Toast in the
                    // coroutine run on the UI thread.
                    Toast.makeText(
                        callback.activity,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            // An unverified email never reaches the UAM lookup; the sign-in stops here with the
            // loader closed.
            callback.activity.loader.dismiss()
            Toast.makeText(
                callback.activity,
                callback.activity.resources
                    .getString(R.string.votre_adresse_e_mail_n_a_pas_encore_été_validée),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
