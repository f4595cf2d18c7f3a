package fr.lorverio.qthdriver.screens.auth

import android.app.Dialog
import android.view.View

class DismissClickListener(private val dialog: Dialog?) : View.OnClickListener {

    override fun onClick(v: View) {
        // A null dialog makes the click do nothing instead of throwing.
        dialog?.dismiss()
    }
}
