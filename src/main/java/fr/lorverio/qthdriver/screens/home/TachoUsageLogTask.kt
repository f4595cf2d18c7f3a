/*
 * When logging is enabled, appends the current-usage step with the reader status to the log and
 * writes the full log under uniqueId, silently dropping any exception.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

internal class TachoUsageLogTask(private val task: ReaderActivityKotlinStartThread) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task.reader.log!!.readingCardSteps.add("TACHOG2 Current Usage : ${task.reader.status}")
                task.reader.databaseRef!!.child(task.reader.uniqueId!!).setValue(task.reader.log)
            }
        }catch (_:Exception){}
    }

}
