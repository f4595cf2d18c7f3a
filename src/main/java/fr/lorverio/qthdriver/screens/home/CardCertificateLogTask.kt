/*
 * Records the card certificate step. Progress goes to 15, and with logging enabled a "TACHO Card
 * Certificate" entry holding the current status is appended and the log saved under this reading's
 * uniqueId. Then the reading text, the hidden card picture and the visible bar are set, and
 * exceptions end it quietly.
 */
package fr.lorverio.qthdriver.screens.home

import android.view.View
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class CardCertificateLogTask(private val outer: ReaderStartThread) :
    Runnable {
    override fun run() {
        try {
            // Progress comes first so a failing log write still advances the bar.
            outer.activity.progressBar!!.setProgress(15f, false)
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // status is read when the task runs, so the entry holds whatever the reading last
                // set.
                outer.activity.log.readingCardSteps.add("TACHO Card Certificate : " + outer.activity.status)
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // A throw in the logging block skips these UI updates as well.
            outer.activity.textViewState!!.setText(R.string.state_reading)
            outer.activity.imageViewState!!.visibility = View.INVISIBLE
            outer.activity.progressBar!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }

    }

}
