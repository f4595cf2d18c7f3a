/*
 * Keeps the due-date switch and the fragment's sort state in step: every change is stored on the
 * fragment, turning it on unchecks the alphabetical switch and passes both order buttons to
 * griserOrdre, and the list is re-sorted either way.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch

/** The due-date switch of the sort sheet: on, the list is sorted by due date and not by name. */
class SwitchDateEcheanceListener(
    private val listener: SortDialogClickListener,
    private val btnAZ: Button,
    private val btnZA: Button,
    private val switshAlphabetique: Switch
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Stored before trierListe runs, so the re-sort sees the new state.
        listener.fragment.switshDateEcheanceChecked = isChecked
        if (isChecked) {
            switshAlphabetique.isChecked = false
            griserOrdre(listener.fragment, btnAZ, btnZA)
        }
        listener.fragment.trierListe()
    }
}
