/*
 * Moves the reader's progress bar to 97, ignoring any exception such as a null bar.
 */
package fr.lorverio.qthdriver.screens.home

internal class ProgressNearlyDoneTask(private val task: ReaderActivityKotlinStartThread) : Runnable {
    override fun run() {
        try {
            task.reader.progressBar!!.setProgress(97f,false)
        } catch (_:Exception){}
    }

}
