package fr.lorverio.qthdriver.screens.auth

import android.app.Dialog
import android.view.View

/**
 * Closes the given dialog on any click of the attached view.
 */
class DismissClickListener(private val dialogAlert: Dialog): View.OnClickListener{
    override fun onClick(v: View?) {
        dialogAlert.dismiss()
    }
}
