/*
 * Records the IC step of the identification read. The bar moves to 6, the lowest of the
 * identification steps' values (6, 15, 23, 29), and an "IC" entry with the current status is
 * appended and saved when logging is on. Then the reading state is shown.
 */
package fr.lorverio.qthdriver.screens.home

import android.view.View
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class IcLogTask(private val outer: ReaderStartThread) :
    Runnable {
    override fun run() {
        try {
            // Set before logging, so a failing log write cannot keep the bar from moving.
            outer.activity.progressBar!!.setProgress(6f, false)
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                outer.activity.log.readingCardSteps.add("IC : " + outer.activity.status)
                // The log is stored under the reading's uniqueId.
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // The reading state is reapplied on each step, so it still shows if an earlier
            // runnable threw before reaching it.
            outer.activity.textViewState!!.setText(R.string.state_reading)
            outer.activity.imageViewState!!.visibility = View.INVISIBLE
            outer.activity.progressBar!!.visibility = View.VISIBLE
        } catch (e: Exception) {
        }

    }

}
