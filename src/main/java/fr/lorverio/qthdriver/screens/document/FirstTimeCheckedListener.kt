/*
 * Reacts to the notification checkbox on AjoutDocument, with behaviour that depends on the
 * activity's firstTime flag. Checking it while firstTime is set shows the notification text and
 * opens a non-cancelable dialog for choosing a number of days. The dialog's four buttons get
 * listeners; the step and done listeners share one counter, and done and cancel receive this
 * object as their NotificationDialogOwner. Unchecking in first-time mode hides the text and, when
 * the intent has a docID extra, re-enables the update button.
 */
package fr.lorverio.qthdriver.screens.document

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import fr.lorverio.qthdriver.R

import kotlin.jvm.internal.Ref

class FirstTimeCheckedListener(override val activity: AjoutDocument) : CompoundButton.OnCheckedChangeListener, NotificationDialogOwner {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked && activity.firstTime) {
            val txtNotification = activity.findViewById<TextView>(R.id.txtNotification)
            txtNotification.visibility = View.VISIBLE
            // The currentDays IntRef box is handed to the increment, decrement and done listeners,
            // so they all read and write the same counter. Starting values: current 1, min 1,
            // max 30.
            val minDays = 1
            val maxDays = 30
            val currentDays = Ref.IntRef()
            currentDays.element = 1
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back presses and outside touches do not close the dialog, so it stays open until one
            // of the listeners wired below acts on it.
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.dialog_notification)
            // A transparent window background removes the default dialog frame and lets the
            // layout's own background show.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val increment = dialog.findViewById<Button>(R.id.increment)
            // Each step listener gets only its own bound, 30 for increment and 1 for decrement,
            // together with the dialog.
            increment.setOnClickListener(IncrementClickListener(currentDays, maxDays, dialog))
            val decrement = dialog.findViewById<Button>(R.id.decrement)
            decrement.setOnClickListener(DecrementClickListener(currentDays, minDays, dialog))

            val btnDone = dialog.findViewById<Button>(R.id.btnDone)
            btnDone.setOnClickListener(ConfirmNotificationListener(this, currentDays, dialog))
            val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
            // Cancel uses a different listener from Done and is not given the day counter.
            btnCancel.setOnClickListener(DisableNotificationListener(this, dialog))
            dialog.show()
        } else if (!isChecked && activity.firstTime) {
            val txtNotification = activity.findViewById<TextView>(R.id.txtNotification)
            txtNotification.visibility = View.GONE
            // The update button is given bg_btn and enabled again only when the launching intent
            // carries a docID extra.
            if (activity.intent.hasExtra("docID")) {
                val btnUpdate = activity.findViewById<Button>(R.id.btnUpdate)
                btnUpdate.background = ContextCompat.getDrawable(activity, R.drawable.bg_btn)
                btnUpdate.isEnabled = true
            }
        } else {
            val txtNotification = activity.findViewById<TextView>(R.id.txtNotification)
            txtNotification.visibility = View.GONE
        }
    }

}
