package fr.lorverio.qthdriver.screens.home.fragments

import android.view.View
import android.widget.Button

import androidx.core.content.ContextCompat

import fr.lorverio.qthdriver.R

/** A-Z in the sort sheet: the list is sorted by name, A first. */
class BtnAZClickListener(private val listener: SortDialogClickListener, private val btnAZ: Button, private val btnZA: Button) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        listener.fragment.switshAlphabetiqueCheckedAZ = true
        styleOrdre(listener.fragment, btnAZ, btnZA)
        listener.fragment.trierListe()
    }
}

/** Shows which of A-Z and Z-A is chosen, as SortDialogClickListener does when it opens. */
internal fun styleOrdre(fragment: DocumentFragment, btnAZ: Button, btnZA: Button) {
    val context = fragment.mContext
    val az = fragment.switshAlphabetiqueCheckedAZ
    btnAZ.isEnabled = true
    btnZA.isEnabled = true
    btnAZ.background = ContextCompat.getDrawable(context, if (az) R.drawable.bg_btn_filter_b else R.drawable.bg_btn_filter_w_l)
    btnZA.background = ContextCompat.getDrawable(context, if (az) R.drawable.bg_btn_filter_w else R.drawable.bg_btn_filter_b_r)
    btnAZ.setTextColor(ContextCompat.getColor(context, if (az) R.color.white else R.color.colorPrimaryBlue))
    btnZA.setTextColor(ContextCompat.getColor(context, if (az) R.color.colorPrimaryBlue else R.color.white))
}

/** Greys out and disables A-Z and Z-A while the list is not sorted by name. */
internal fun griserOrdre(fragment: DocumentFragment, btnAZ: Button, btnZA: Button) {
    val context = fragment.mContext
    btnAZ.background = ContextCompat.getDrawable(context, R.drawable.bg_btn_filter_g_r)
    btnZA.background = ContextCompat.getDrawable(context, R.drawable.bg_btn_filter_g_l)
    btnAZ.setTextColor(ContextCompat.getColor(context, R.color.white))
    btnZA.setTextColor(ContextCompat.getColor(context, R.color.white))
    btnAZ.isEnabled = false
    btnZA.isEnabled = false
}
