/*
 * When logging is enabled, appends the reader status as a GNSS places step to the log and rewrites
 * the log under uniqueId, and any exception, including a null reference, is ignored.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

internal class GnssPlacesLogTask(private val task: ReaderActivityKotlinStartThread) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task.reader.log!!.readingCardSteps.add("TACHO GNSS PLACES : ${task.reader.status}")
                task.reader.databaseRef!!.child(task.reader.uniqueId!!).setValue(task.reader.log)
            }
        } catch (_:Exception) {}
    }

}
