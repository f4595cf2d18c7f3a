package fr.lorverio.qthdriver.screens.auth

import android.app.Dialog
import android.view.View

/**
 * Closes the given dialog on any click of the attached view. A null dialog makes the click do
 * nothing instead of throwing.
 */
class DismissClickListener(private val dialog: Dialog?): View.OnClickListener{
    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}
