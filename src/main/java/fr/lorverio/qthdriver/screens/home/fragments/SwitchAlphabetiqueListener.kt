package fr.lorverio.qthdriver.screens.home.fragments

import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch

/** The alphabetical switch of the sort sheet: on, the list is sorted by name, A-Z or Z-A. */
class SwitchAlphabetiqueListener(
    private val listener: SortDialogClickListener,
    private val btnAZ: Button,
    private val btnZA: Button,
    private val switshDateEcheance: Switch
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        listener.fragment.switshAlphabetiqueChecked = isChecked
        if (isChecked) {
            switshDateEcheance.isChecked = false
            styleOrdre(listener.fragment, btnAZ, btnZA)
        } else {
            griserOrdre(listener.fragment, btnAZ, btnZA)
        }
        listener.fragment.trierListe()
    }
}
