/*
 * Ends the identification read. It joins the six files already read into resultData, moves the bar
 * to 29, then decides whether the full read may begin. A card that differs from the registered
 * user's, after the first scan and outside scan mode, needs the driver's answer in a dialog;
 * otherwise readCardThread starts at once.
 */
package fr.lorverio.qthdriver.screens.home

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.view.View
import android.view.Window
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.DataCard
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

/**
 * Receives the six files as DataCard values, in the order they are concatenated.
 */
class IdentificationReadTask(
    private val outer: ReaderStartThread,
    private val icc: DataCard,
    private val ic: DataCard,
    private val tachoCardCertificate: DataCard,
    private val tachoCaCertificate: DataCard,
    private val tachoApplicationIdentifier: DataCard,
    private val tachoIdentification: DataCard
) :
    Runnable {
    override fun run() {
        // Builds the result from every card file read so far, each rendered with its own length,
        // e.g. 25 for ICC and 194 per certificate. It sits outside the try, so a failure here
        // stops the whole runnable.
        outer.activity.resultData = (
            icc.toStringData(25) +
                    ic.toStringData(8) +
                    tachoCardCertificate.toStringData(194) +
                    tachoCaCertificate.toStringData(194) +
                    tachoApplicationIdentifier.toString(10) +
                    tachoIdentification.toString(143)
        )
        // UI errors are swallowed so the card check below still runs.
        try {
            outer.activity.progressBar!!.setProgress(29f, false)
            outer.activity.textViewState!!.setText(R.string.state_reading)
            outer.activity.progressBar!!.visibility = View.VISIBLE
        } catch (e: Exception) {

        }
        // A card other than the registered user's was inserted: ask before reading it
        if (SharedPreferencesUtils.isSCANNEDInFirstTime() &&
            StradaApp.getInstance()!!.user.cardNumber !=
            outer.activity.identification!!.cardIdentification.cardNumber!!.driverIdentification &&
            !outer.activity.scanMode
        ) {
            // The dialog cannot be cancelled, so it closes only through Yes or No.
            val newCardDialog = Dialog(outer.activity)
            newCardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            newCardDialog.setCancelable(false)
            newCardDialog.setContentView(R.layout.dialog_detect_new)
            newCardDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val btnYes: View = newCardDialog.findViewById(R.id.btn_yes)
            // isNewCard is set before start, and the isAlive check keeps a running read from being
            // started twice.
            btnYes.setOnClickListener { view: View? ->
                if (!outer.activity.readCardThread!!.isAlive) {
                    outer.activity.isNewCard = true
                    outer.activity.readCardThread!!.start()
                }
                newCardDialog.dismiss()
            }
            val btnNo: View = newCardDialog.findViewById(R.id.btn_no)
            // No leaves the reader for MainActivity and closes this screen; nothing further is
            // read.
            btnNo.setOnClickListener { view: View? ->
                outer.activity.startActivity(
                    Intent(
                        outer.activity,
                        MainActivity::class.java
                    )
                )
                outer.activity.finish()
                newCardDialog.dismiss()
            }
            // index gates the dialog: it goes from 1 to 2, so the dialog shows once.
            if (outer.activity.index == 1) {
                outer.activity.index = 2
                newCardDialog.show()
            }
            // The read is left to the Yes button.
            return
        }
        // When no dialog is needed, the full read starts here unless it is already running.
        if (!outer.activity.readCardThread!!.isAlive) {
            outer.activity.readCardThread!!.start()
        }
    }
}
