/*
 * On a tap, unchecks the notifications switch and hides the notification label with GONE, so the
 * label takes no layout space. It then closes the dialog.
 */
package fr.lorverio.qthdriver.screens.document

import android.app.Dialog
import android.view.View
import android.widget.Switch
import android.widget.TextView
import fr.lorverio.qthdriver.R

class DisableNotificationListener(
    private val owner: NotificationDialogOwner,
    private val notificationView: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        owner.activity.findViewById<Switch>(R.id.switch_notifications).isChecked = false
        owner.activity.findViewById<TextView>(R.id.txtNotification).visibility = View.GONE
        notificationView.dismiss()
    }
}
