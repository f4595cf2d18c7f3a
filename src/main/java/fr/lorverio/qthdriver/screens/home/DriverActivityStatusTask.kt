/*
 * Closes the driver activity step. With logging on, the last log entry, the one
 * DriverActivityLogTask added, is rewritten with the latest status and the log is saved again;
 * then the bar moves to 63. A thrown exception ends the step silently.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class DriverActivityStatusTask(private val outer: ReaderActivityKotlinStartThread) :
    Runnable {
    override fun run() {
        try {
            // An empty list makes the index -1 and throws; the empty catch swallows it and the
            // progress update is skipped.
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // Replaces the step added when this section started
                outer.activity.log.readingCardSteps[outer.activity.log.readingCardSteps.size - 1] =
                    "TACHO Driver Activity Data : " + outer.activity.status
                // setValue replaces the whole stored log for this session with the current
                // snapshot.
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // 63 follows the 50 set when this step began.
            outer.activity.progressBar!!.setProgress(63f, false)

        } catch (e: Exception) {
        }

    }

}
