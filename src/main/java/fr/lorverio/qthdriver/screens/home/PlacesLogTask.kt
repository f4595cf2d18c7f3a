/*
 * Records the places step. When logging is enabled it appends a "TACHO Places" entry with the
 * current status and saves the whole log under the reading's uniqueId; errors are ignored.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

class PlacesLogTask(private val outer: ReaderActivityKotlinStartThread) :
    Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                // Only logs; it sets no progress, so the bar keeps the value set before it.
                outer.activity.log.readingCardSteps.add("TACHO Places : " + outer.activity.status)
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
        } catch (e: Exception) {
        }

    }

}
