/*
 * Raises the shared day counter by one per tap and shows the new value in the dialog's display
 * field.
 */
package fr.lorverio.qthdriver.screens.document

import android.app.Dialog
import android.view.View
import android.widget.EditText
import fr.lorverio.qthdriver.R
import kotlin.jvm.internal.Ref

class IncrementClickListener(
    private val current: Ref.IntRef,
    private val maxValue: Int,
    private val notificationView: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The check is strict, so when current equals maxValue a tap changes nothing, not even the
        // display.
        if (current.element < maxValue) {
            current.element += 1
            notificationView.findViewById<EditText>(R.id.display).setText(current.element.toString())
        }
    }
}
