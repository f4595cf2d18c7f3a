/*
 * Applies the day count picked in the notification dialog. On a tap it copies the counter into the
 * activity, rewrites the notification label and closes the dialog. When a document is being
 * edited, it also turns the update button on.
 */
package fr.lorverio.qthdriver.screens.document

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.lorverio.qthdriver.R
import kotlin.jvm.internal.Ref

class ConfirmNotificationListener(
    private val owner: NotificationDialogOwner,
    private val current: Ref.IntRef,
    private val notificationView: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The IntRef is read at tap time, not at construction, so any change made to the shared
        // counter before the tap is picked up.
        owner.activity.currentJourNotfication = current.element
        val txt = owner.activity.findViewById<TextView>(R.id.txtNotification)
        // The label is two string resources around the number: a count of 7 gives
        // notification_automatique, then 7, then jours_avant_expiration, joined by spaces.
        txt.text = owner.activity.resources.getString(R.string.notification_automatique) + " " + current.element + " " + owner.activity.resources.getString(
            R.string.jours_avant_expiration
        )
        notificationView.dismiss()
        // When editing an existing document, enable the update button
        if (owner.activity.intent.hasExtra("docID")) {
            owner.activity.findViewById<Button>(R.id.btnUpdate).background =
                ContextCompat.getDrawable(
                    owner.activity,
                    R.drawable.bg_btn
                )
            owner.activity.findViewById<Button>(R.id.btnUpdate).isEnabled = true
        }
    }
}
