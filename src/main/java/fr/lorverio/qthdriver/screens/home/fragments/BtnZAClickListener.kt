package fr.lorverio.qthdriver.screens.home.fragments

import android.view.View
import android.widget.Button

/** Z-A in the sort sheet: the list is sorted by name, Z first. */
class BtnZAClickListener(private val listener: SortDialogClickListener, private val btnAZ: Button, private val btnZA: Button) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        listener.fragment.switshAlphabetiqueCheckedAZ = false
        styleOrdre(listener.fragment, btnAZ, btnZA)
        listener.fragment.trierListe()
    }
}
