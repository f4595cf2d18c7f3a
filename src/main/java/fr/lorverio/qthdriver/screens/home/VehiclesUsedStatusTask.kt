package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class VehiclesUsedStatusTask(private val outer: ReaderActivityKotlinStartThread) :
    Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // Replaces the step added when this section started
                outer.activity.log.readingCardSteps[outer.activity.log.readingCardSteps.size - 1] =
                    "TACHO Vehicles Used : " + outer.activity.status
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            // 72 is the last value set here; PlacesLogTask only logs.
            outer.activity.progressBar!!.setProgress(72f, false)

        } catch (e: Exception) {
        }

    }

}
