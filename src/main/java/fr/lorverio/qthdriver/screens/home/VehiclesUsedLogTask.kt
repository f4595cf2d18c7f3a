package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class VehiclesUsedLogTask(private val outer: ReaderActivityKotlinStartThread) :
    Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // Opens the vehicles-used step; VehiclesUsedStatusTask replaces this entry with its
                // final status instead of adding another.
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
