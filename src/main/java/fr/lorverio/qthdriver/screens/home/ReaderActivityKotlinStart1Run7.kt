package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class ReaderActivityKotlinStart1Run7(private val outer: ReaderActivityKotlinStart1) :
    Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // Opens the vehicles-used step; Run8 replaces this entry with its final status
                // instead of adding another.
                outer.activity.log.readingCardSteps.add("TACHO Vehicles Used : " + outer.activity.status)
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // Progress only moves forward in this group: 50, 63, 65, 72.
            outer.activity.progressBar!!.setProgress(65f, false)

        } catch (e: Exception) {
        }

    }

}
