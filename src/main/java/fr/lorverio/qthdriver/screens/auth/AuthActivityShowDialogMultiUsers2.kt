package fr.lorverio.qthdriver.screens.auth

import android.app.Dialog
import android.view.View

internal class AuthActivityShowDialogMultiUsers2 internal constructor(
    private val dialog: Dialog?
) : View.OnClickListener {
    /**
     * With a null dialog, the click does nothing.
     */
    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}
