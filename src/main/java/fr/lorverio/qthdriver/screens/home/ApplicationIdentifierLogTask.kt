/*
 * Records the application identifier step of a card reading. It moves the progress bar to 23 and,
 * when logging is on, appends a "TACHO Application Identifier" entry with the current status and
 * saves the log. It then shows the reading state, and any exception ends the step silently.
 */
package fr.lorverio.qthdriver.screens.home

import android.view.View
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class ApplicationIdentifierLogTask(private val outer: ReaderStartThread) :
    Runnable {
    override fun run() {
        try {
            // 23 follows 15 from the certificate step; values only rise across these runnables.
            outer.activity.progressBar!!.setProgress(23f, false)
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                outer.activity.log.readingCardSteps.add("TACHO Application Identifier : " + outer.activity.status)
                // setValue stores the whole log object, so every save carries all earlier steps
                // too.
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // Same reading-state updates as the other steps, skipped if logging throws.
            outer.activity.textViewState!!.setText(R.string.state_reading)
            outer.activity.imageViewState!!.visibility = View.INVISIBLE
            outer.activity.progressBar!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }

    }

}
