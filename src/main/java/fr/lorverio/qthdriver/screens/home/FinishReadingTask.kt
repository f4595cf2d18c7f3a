/*
 * Builds a timestamped name for the card file, writes the raw read data to it, saves the holder
 * name, and stores a history record plus the activity, identification, vehicle and download
 * objects in Realm. The two isNewCard branches run the same steps and differ only in what they
 * clear and flag. A new card calls clearCard after its history record is built. A known card sets
 * the first-scan flag and clears activities and vehicles first. Both branches then power off,
 * either directly in scan mode or after a JSON export and sync broadcast, show the in-app review,
 * and update the log, progress bar and state text.
 */
package fr.lorverio.qthdriver.screens.home

import android.annotation.SuppressLint
import android.content.Intent
import android.widget.Toast

import com.google.gson.Gson
import com.suddenh4x.ratingdialog.AppRating

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.CardDownload
import fr.lorverio.qthdriver.models.CardDriverActivity
import fr.lorverio.qthdriver.models.CardVehiclesUsed
import fr.lorverio.qthdriver.models.JsonEvoieFile
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Final step. It names and writes the card file and stores the read data in Realm. Scan mode then
 * powers off and prompts for a rating. Otherwise it first exports JSON and broadcasts sync.
 */
internal class FinishReadingTask(private val task: ReaderActivityKotlinStartThread,
                                 private val cardDriverActivity: CardDriverActivity,
                                 private val cardVehiclesUsed: CardVehiclesUsed,
                                 private val cardDownload: CardDownload) : Runnable {
    /**
     * Suppresses the lint warning for a SimpleDateFormat built without an explicit Locale, so the
     * date digits follow the device's default locale.
     */
    @SuppressLint("SimpleDateFormat")
    override fun run() {
        if (task.reader.isNewCard) {
            // Ten digits: two-digit year, month, day, 24-hour hour and minute, with no seconds, so
            // two finishes for the same card within one minute produce the same name.
            val date = SimpleDateFormat("yyMMddHHmm").format(Date())
            // The name is "F_" plus the driver identification, the timestamp, a dot and the file
            // type from preferences, and the next line stores the same name without the extension.
            task.reader.fileName = "F_" + task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification + date + "." + SharedPreferencesUtils.getFileType()
            task.reader.fileNameWithOutExtention = "F_" + task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification + date

            // The history record below takes its path from reader.file!!, so that field must be
            // non-null by the time the record is built.
            task.reader.createUpdateFile(task.reader.fileName, task.reader.resultData)
            // Stores the holder as "surname;first name" keyed by the driver identification, so
            // surname A and first name B are saved as "A;B".
            StradaApp.getInstance()!!.saveUserName("${task.reader.identification!!.driverCardHolderIdentification.cardHolderName.holderSurname};${task.reader.identification!!.driverCardHolderIdentification.cardHolderName.holderFirstName}", task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification)

            // The email stays empty when no user is logged in, and it feeds the history record
            // and, outside scan mode, the JSON file name and export call.
            var email=""
            if(SharedPreferencesUtils.isLoggedIn()){
                email=StradaApp.getInstance()!!.user.email
            }
            // A history entry holds the file path, the driver identification, the current time as
            // Date.toString() text, and the email.
            val history = LectureHistory(task.reader.file!!.path, task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification, Date().toString(), email)
            // This runs before the saves below, so the new card's records are written after the
            // clear and are not removed by it.
            RealmManager.clearCard()
            RealmManager.saveHistory(history)
            // Tags the activity record with the driver identification before saving it, linking it
            // to this card.
            cardDriverActivity.cardId = task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification
            RealmManager.saveCardDriverActivity(cardDriverActivity)
            RealmManager.saveCardIdentification(task.reader.identification!!.cardIdentification)
            RealmManager.saveCardVehiclesUsed(cardVehiclesUsed)
            RealmManager.saveCardDownload(cardDownload)


            // Scan mode skips the JSON export and the sync broadcast, and only powers off before
            // the review prompt.
            if(task.reader.scanMode){
                task.reader.PowerOff()
                // Only the review-complete listener opens MainActivity and finishes.
                AppRating.Builder(task.reader).useGoogleInAppReview().setGoogleInAppReviewCompleteListener {

                    val intent = Intent(task.reader, MainActivity::class.java)
                    task.reader.startActivity(intent)
                    task.reader.finish()

                }.showNow()
            }else{

            // Serialises the card identification, activity, vehicles, download data and the full
            // identification into one JsonEvoieFile, using its declared type.
            val resultJson=Gson().toJson(JsonEvoieFile(
                    task.reader.identification!!.cardIdentification,
                    cardDriverActivity,
                    cardVehiclesUsed,
                    cardDownload,
                    task.reader.identification!!
            ), JsonEvoieFile::class.java)

            // The JSON file is named after the email, kept in fileJson, and created before the
            // sync broadcast is sent.
            task.reader.fileJson= task.reader.createFileJson("$email.json",resultJson,email)
            task.reader.sendSyncronisationActivitiesBrodcast()
            task.reader.PowerOff()
                // showNow does not wait for the review, so the logging, progress and toast steps
                // below run at once, and MainActivity opens only from the listener.
                AppRating.Builder(task.reader).useGoogleInAppReview().setGoogleInAppReviewCompleteListener {

                    val intent = Intent(task.reader, MainActivity::class.java)
                    task.reader.startActivity(intent)
                    task.reader.finish()

                }.showNow()
            }
            // Errors here, such as a null log, database reference or view, are swallowed, so the
            // toast still shows.
            try {
                if (SharedPreferencesUtils.isLoggingEnabled()) {
                    // Sets endDate as Date.toString() text and adds the finished message, then
                    // writes the whole log under uniqueId.
                    task.reader.log!!.endDate = Date().toString()
                    task.reader.log!!.messages.add("Lecture Terminée")
                    task.reader.databaseRef!!.child(task.reader.uniqueId!!).setValue(task.reader.log)
                }
                // Final progress is 100, following 45 from the faults step and 97 from the
                // nearly-done step.
                task.reader.progressBar!!.setProgress(100f,false)
                task.reader.textViewState!!.setText(R.string.lecture_termine)
            }
            catch (_:Exception){}
            Toast.makeText(task.reader, task.reader.getString(R.string.lecture_termine), Toast.LENGTH_SHORT).show()

        }
        else{
            val date = SimpleDateFormat("yyMMddHHmm").format(Date())
            task.reader.fileName = "F_" + task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification + date + "." + SharedPreferencesUtils.getFileType()
            task.reader.fileNameWithOutExtention = "F_" + task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification + date

            task.reader.createUpdateFile(task.reader.fileName, task.reader.resultData)
            // Only this branch sets the first-scan flag.
            SharedPreferencesUtils.setSCANNEDInFirstTime(true)
            StradaApp.getInstance()!!.saveUserName("${task.reader.identification!!.driverCardHolderIdentification.cardHolderName.holderSurname};${task.reader.identification!!.driverCardHolderIdentification.cardHolderName.holderFirstName}", task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification)
            // Clears stored activities and vehicles before the new ones are saved below, and
            // unlike the new-card branch, the stored card itself is not cleared.
            RealmManager.clearActivitiesAndVehicule()
            var email=""
            if(SharedPreferencesUtils.isLoggedIn()){
                email=StradaApp.getInstance()!!.user.email
            }
            val history = LectureHistory(task.reader.file!!.path, task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification, Date().toString(), email)
            RealmManager.saveHistory(history)
            cardDriverActivity.cardId=task.reader.identification!!.cardIdentification.cardNumber!!.driverIdentification
            RealmManager.saveCardDriverActivity(cardDriverActivity)
            RealmManager.saveCardIdentification(task.reader.identification!!.cardIdentification)
            RealmManager.saveCardVehiclesUsed(cardVehiclesUsed)
            RealmManager.saveCardDownload(cardDownload)


            if(task.reader.scanMode){
                task.reader.PowerOff()
                AppRating.Builder(task.reader).useGoogleInAppReview().setGoogleInAppReviewCompleteListener {

                    val intent = Intent(task.reader, MainActivity::class.java)
                    task.reader.startActivity(intent)
                    task.reader.finish()

                }.showNow()
            }else{

            val resultJson=Gson().toJson(JsonEvoieFile(
                    task.reader.identification!!.cardIdentification,
                    cardDriverActivity,
                    cardVehiclesUsed,
                    cardDownload,
                    task.reader.identification!!
            ), JsonEvoieFile::class.java)

            task.reader.fileJson= task.reader.createFileJson("$email.json",resultJson,email)
            task.reader.sendSyncronisationActivitiesBrodcast()
            task.reader.PowerOff()
                AppRating.Builder(task.reader).useGoogleInAppReview().setGoogleInAppReviewCompleteListener {

                    val intent = Intent(task.reader, MainActivity::class.java)
                    task.reader.startActivity(intent)
                    task.reader.finish()

                }.showNow()
            }
            try {
                if (SharedPreferencesUtils.isLoggingEnabled()) {
                    task.reader.log!!.endDate = Date().toString()
                    task.reader.log!!.messages.add("Lecture Terminée")
                    task.reader.databaseRef!!.child(task.reader.uniqueId!!).setValue(task.reader.log)
                }
                task.reader.progressBar!!.setProgress(100f,false)
                task.reader.textViewState!!.setText(R.string.lecture_termine)
            }
            catch (_:Exception){}
            Toast.makeText(task.reader, task.reader.getString(R.string.lecture_termine), Toast.LENGTH_SHORT).show()

        }
    }

}
