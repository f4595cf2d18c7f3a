/*
 * Records the faults step with the reader's status in the log when logging is enabled, then moves
 * the progress bar to 45.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

internal class FaultsLogProgressTask(private val task: ReaderActivityKotlinStartThread) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                task.reader.log!!.readingCardSteps.add("TACHO Faults Data : ${task.reader.status}")
                task.reader.databaseRef!!.child(task.reader.uniqueId!!).setValue(task.reader.log)
            }
            // This is inside the same try, so an exception while logging, such as a null log or
            // uniqueId, skips this progress update.
            task.reader.progressBar!!.setProgress(45f,false)
        }
        catch (_:Exception){}
    }

}
