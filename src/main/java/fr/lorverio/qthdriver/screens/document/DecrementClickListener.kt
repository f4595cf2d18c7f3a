/*
 * Lowers the shared day counter by one per tap and shows the new value in the dialog's display
 * field.
 */
package fr.lorverio.qthdriver.screens.document

import android.app.Dialog
import android.view.View
import android.widget.EditText
import fr.lorverio.qthdriver.R
import kotlin.jvm.internal.Ref

class DecrementClickListener(
    private val current: Ref.IntRef,
    private val minValue: Int,
    private val notificationView: Dialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The check is strict, so with minValue 1 and current 1 a tap changes nothing, not even
        // the display.
        if (current.element > minValue) {
            current.element -= 1
            notificationView.findViewById<EditText>(R.id.display).setText(current.element.toString())
        }
    }
}
