package fr.lorverio.qthdriver.screens.home

import android.view.View
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import java.util.Date

class ReadingStartedTask(private val outer: ReaderStartThread) :
    Runnable {
    override fun run() {
        try {
            // Dismissed only when a confirmation dialog was created.
            if (outer.activity.dialogConfirmationEnvoie != null) outer.activity.dialogConfirmationEnvoie!!.dismiss()

            outer.activity.loader.dismiss()
            outer.activity.progressBar!!.setProgress(2f, false)
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // The session start time is saved as its own write before any step is appended.
                outer.activity.log.startDate = Date().toString()
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
                // ICC is the first step entry; later runnables append after it.
                outer.activity.log.readingCardSteps.add("ICC : " + outer.activity.status)
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // Switches the screen to the reading state: status image hidden, progress bar shown.
            outer.activity.textViewState!!.setText(R.string.state_reading)
            outer.activity.imageViewState!!.visibility = View.INVISIBLE
            outer.activity.progressBar!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }

    }

}
