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

/**
 * Acts on check and uncheck only while activity.firstTime is true. Otherwise either state just
 * hides the notification text.
 */
class FirstTimeCheckedListener(override val activity: AjoutDocument) : CompoundButton.OnCheckedChangeListener, NotificationDialogOwner {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked && activity.firstTime) {
            val txtNotification = activity.findViewById<View>(R.id.txtNotification) as TextView
            txtNotification.visibility = View.VISIBLE
            // These IntRef boxes are handed to the increment, decrement and done listeners, so
            // they all read and write the same counters. Starting values: current 1, changes 1,
            // global 30.
            val davsChanges = Ref.IntRef()
            davsChanges.element = 1
            val davsGlobal = Ref.IntRef()
            davsGlobal.element = 30
            val currentDavs = Ref.IntRef()
            currentDavs.element = 1
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back presses and outside touches don't dismiss the dialog. Only code holding
            // `dialog`, such as the button listeners, can close it.
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.dialog_notification)
            val window = dialog.window
            // The transparent window background lets the layout's own shape show. `!!` throws if
            // the dialog has no window.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val increment = dialog.findViewById<View>(R.id.increment) as Button
            increment.setOnClickListener(IncrementClickListener(currentDavs, davsGlobal, dialog))
            val decrement = dialog.findViewById<View>(R.id.decrement) as Button
            decrement.setOnClickListener(DecrementClickListener(currentDavs, davsChanges, dialog))

            val btnDone = dialog.findViewById<View>(R.id.btnDone) as Button
            btnDone.setOnClickListener(ConfirmNotificationListener(this, currentDavs, dialog))
            val btnCancel = dialog.findViewById<View>(R.id.btnCancel) as Button
            btnCancel.setOnClickListener(DisableNotificationListener(this, dialog))
            dialog.show()
        } else if (!isChecked && activity.firstTime) {
            val txtNotification = activity.findViewById<View>(R.id.txtNotification) as TextView
            txtNotification.visibility = View.GONE
            // The update button is re-enabled only when the intent carries "docID", which is the
            // edit path for an existing document.
            if (activity.intent.hasExtra("docID")) {
                val btnUpdate = activity.findViewById<Button>(R.id.btnUpdate)
                btnUpdate.background = ContextCompat.getDrawable(activity, R.drawable.bg_btn)
                val btnUpdate1 = activity.findViewById<Button>(R.id.btnUpdate)
                btnUpdate1.isEnabled = true
            }
        } else {
            val txtNotification = activity.findViewById<View>(R.id.txtNotification) as TextView
            txtNotification.visibility = View.GONE
        }
    }

}
