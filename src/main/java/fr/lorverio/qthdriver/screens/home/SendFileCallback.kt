/*
 * Once credentials arrive, this class posts the card file as a JSON body, with the id token as a
 * Bearer header, and handles the reply. Every outcome records what happened in activity.log and
 * rewrites the whole log to activityRef.child(activity.uniqueId). A 200 shows a success toast,
 * stores a UTC download time and powers the reader off. If SetDownloadTime reports true, it also
 * patches the card data's timestamp and writes an updated file, then opens MainActivity. The 428
 * code, any other code, a transport failure and a credentials failure each log the failure and
 * show a toast, and the user stays on the reader screen. All state it reads and changes lives on
 * the activity passed in.
 */
package fr.lorverio.qthdriver.screens.home

import android.content.Intent
import android.widget.Toast
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.google.gson.JsonObject
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.RealmManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Sends the card file (its checksum, Base64 data and name) once credentials arrive.
 */
class SendFileCallback(private val activity: ReaderActivityKotlin , private val fileChecksum:String , private val fileBase64:  String , private val nameFile: String) : BaseCallback<Credentials, CredentialsManagerException> {

    /**
     * Runs when the credentials manager returns credentials, and payload must be non-null here
     * because its idToken is read with !!.
     */
    override fun onSuccess(payload: Credentials?) {

        val file = JsonObject()
        file.addProperty("checksum", fileChecksum)
        file.addProperty("data", fileBase64)
        file.addProperty("fileName", nameFile)

        // enqueue returns at once, so everything below runs later in the anonymous callback while
        // the activity and its loader are still expected to exist.
        activity.api.fileSending(file, "Bearer ${payload!!.idToken}" )
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>?,
                    response: Response<ResponseBody>?
                ) {

                    // The code is stored and the log saved before branching, so every reply,
                    // including unexpected codes, leaves its status persisted, and the loader is
                    // dismissed once here for all branches.
                    activity.log.responseCodeTFD = response!!.code().toString()
                    activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                    activity.loader.dismiss()

                    val rc = response.code()
                    // Only exactly 200 counts as success, so a reply such as 201 or 204 falls
                    // through to the generic error branch.
                    if (rc == 200) {

                        Toast.makeText(
                            activity,
                            activity.getString(R.string.le_fichier_est_envoye_avec_succes),
                            Toast.LENGTH_LONG
                        ).show()
                        activity.dialogConfirmationEnvoie?.dismiss()

                        val timeZone = TimeZone.getTimeZone("UTC")
                        val myCalendar = Calendar.getInstance(timeZone)
                        // Integer division truncates milliseconds to whole seconds, for example
                        // 5,999 ms gives 5.
                        val timeEpocInSecond: Long = myCalendar.timeInMillis / 1000
                        // SetDownloadTime's Boolean result alone decides whether the card data is
                        // rewritten below, while PowerOff and the success logging run either way.
                        val updated = activity.SetDownloadTime(timeEpocInSecond)
                        activity.PowerOff()
                        activity.log.messages.add("Fichier envoyé avec succès")
                        // The log is saved after each of the two list additions, so the database
                        // briefly holds the state with only the message added.
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                        activity.log.sendMessages.add("success: $rc  ${Date().toString()}")
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)

                        if (updated) {

                            // Date.toString formats in the device's default time zone, so the
                            // stored text need not show UTC even though the calendar was built in
                            // UTC.
                            RealmManager.updateCardDownload(myCalendar.time.toString())
                            val timeStampHexa = activity.getDateTimeToHexa()

                            // Replace the download timestamp (characters 1750 to 1757) in the card data
                            val updatedData = activity.resultData!!.substring(0, 1750) + timeStampHexa + activity.resultData!!.substring(1758)

                            // updatedData keeps resultData's length only when timeStampHexa has
                            // exactly 8 characters. A resultData shorter than 1758 characters makes
                            // substring throw.
                            activity.createUpdateFile(nameFile, updatedData)
                        }


                        // Only the success branch leaves the screen, since finish() follows the
                        // start of MainActivity and the 428 and other branches stay put.
                        val startMain = Intent(activity, MainActivity::class.java)
                        activity.startActivity(startMain)
                        activity.finish()
                    } else if (rc == 428) {
                        // A 428 is reported as a missing driver association, and as in the other
                        // branches the log is saved once per list change.
                        activity.log.messages.add("Fichier non envoyé : Condition préalable requise: conducteur non associé")
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                        activity.log.sendMessages.add("fail: $rc ${Date().toString()}")
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.Precondition_Required_no_associated_driver),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        try {
                            activity.log.messages.add("Fichier non envoyé : Ereure inconnue ")
                            activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                            activity.log.sendMessages.add("fail: unknown ${Date().toString()}")
                            activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                            // The status code is put into the localized message as text, so a 503
                            // reply shows "503" in the formatted string.
                            Toast.makeText(
                                activity,
                                String.format(
                                    activity.resources.getString(R.string.Erreur_de_connexion_au_serveur),
                                    "$rc"
                                ), Toast.LENGTH_LONG
                            ).show()
                        } catch (e: Exception) {
                        }

                    }
                }

                // Called when no HTTP response arrives at all, such as a connection or I/O error,
                // and t is read with !! for its message.
                override fun onFailure(
                    call: Call<ResponseBody>?,
                    t: Throwable?
                ) {
                    activity.log.messages
                        .add("Fichier non envoyer : " + t!!.message)
                    activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                    activity.log.sendMessages
                        .add("fail : " + t.message + "  " + Date().toString())
                    activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                    activity.loader.dismiss()
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })

    }

    /**
     * The log is updated on whatever thread calls this, while the toast and loader dismissal are
     * launched on Dispatchers.Main so that this UI work runs on the main thread.
     */
    override fun onFailure(error: CredentialsManagerException?) {
        activity.log.messages
            .add(error.toString())
        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
        activity.log.sendMessages
            .add("fail:" + error!!.message + " " + Date().toString())
        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()
            activity.loader.dismiss()
        }
    }
}
