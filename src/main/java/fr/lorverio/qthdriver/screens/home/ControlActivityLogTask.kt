/*
 * Runnable that, when logging is enabled, appends the reader's current status as a
 * control-activity step to its log and writes the whole log under uniqueId, ignoring any
 * exception.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

internal class ControlActivityLogTask(private val task: ReaderActivityKotlinStartThread) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task.reader.log!!.readingCardSteps.add("TACHOG2 Control Activity Data : ${task.reader.status}")
                task.reader.databaseRef!!.child(task.reader.uniqueId!!).setValue(task.reader.log)
            }
        } catch (_:Exception) {
        }
    }

}
