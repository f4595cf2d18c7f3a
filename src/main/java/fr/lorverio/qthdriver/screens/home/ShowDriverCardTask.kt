/*
 * Re-enables the back button, hides the progress bar, shows the state image and switches the
 * reader to the use-driver-card state.
 */
package fr.lorverio.qthdriver.screens.home

import android.view.View

internal class ShowDriverCardTask(private val task: ReaderActivityKotlinStartThread) : Runnable {
    override fun run() {
        // This sits outside the try, so a null button throws to the caller instead of being
        // ignored.
        task.reader.btnBack!!.isEnabled = true
        try {
            task.reader.progressBar!!.visibility = View.INVISIBLE
            task.reader.imageViewState!!.visibility = View.VISIBLE
            ReaderActivityKotlin.SETSTATE(task.reader, ReaderActivityKotlin.State.use_driver_card)
        } catch (_: java.lang.Exception) {
        }
    }

}
