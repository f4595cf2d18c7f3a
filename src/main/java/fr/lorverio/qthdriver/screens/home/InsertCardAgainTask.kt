/*
 * Runs after a failed read to put the screen back in its waiting state, so the driver can go back
 * or touch the picture to read again.
 */
package fr.lorverio.qthdriver.screens.home

import android.view.View

class InsertCardAgainTask(private val outer: ReaderStartThread) :
    Runnable {
    override fun run() {
        try {
            // Restores the idle screen and asks for a driver card again.
            outer.activity.btnBack!!.isEnabled = true
            outer.activity.progressBar!!.visibility = View.INVISIBLE
            outer.activity.imageViewState!!.visibility = View.VISIBLE
            ReaderActivityKotlin.SETSTATE(outer.activity, ReaderActivityKotlin.State.use_driver_card)
        } catch (e: Exception) {
        }

    }

}
