package fr.lorverio.qthdriver.screens.home

import android.view.View
import fr.lorverio.qthdriver.R

class ReadingStateTask(private val outer: ReaderStartThread) :
    Runnable {
    override fun run() {
        try {
            // Only updates the screen; this step adds no log entry.
            outer.activity.progressBar!!.setProgress(10f, false)
            outer.activity.textViewState!!.setText(R.string.state_reading)
            outer.activity.imageViewState!!.visibility = View.INVISIBLE
            outer.activity.progressBar!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

}
