/*
 * Opens the driver activity step. When logging is on, a "TACHO Driver Activity Data" entry with
 * the current status goes into the log and the log is saved, then the bar moves to 50. Errors are
 * swallowed.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class DriverActivityLogTask(private val outer: ReaderActivityKotlinStartThread) :
    Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // Appends a new step entry; DriverActivityStatusTask later overwrites this same last
                // entry, so nothing else may be appended in between.
                outer.activity.log.readingCardSteps.add("TACHO Driver Activity Data : " + outer.activity.status)
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // Progress is set after logging, so any failure above skips this update.
            outer.activity.progressBar!!.setProgress(50f, false)

        } catch (e: Exception) {
        }

    }

}
