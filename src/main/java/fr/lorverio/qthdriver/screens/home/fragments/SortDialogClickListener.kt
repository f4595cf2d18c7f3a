/*
 * Builds and shows a new bottom sheet of sort options on each click. Its two switches and its
 * A-Z/Z-A buttons start from flags stored on the fragment, so the previous choice is restored. The
 * fragment's switshAlphabetiqueChecked, switshDateEcheanceChecked and switshAlphabetiqueCheckedAZ
 * fields are the shared state. This listener passes itself to the switch and button listeners so
 * they reach the same fragment.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.view.View
import android.widget.Button
import android.widget.Switch

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog

import fr.lorverio.qthdriver.R

/**
 * Opens the bottom sheet that lets the user choose how the documents are sorted.
 */
class SortDialogClickListener internal constructor(val fragment: DocumentFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // The null parent is fine because the dialog becomes the view's container at
        // setContentView.
        val view: View = fragment.layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
        val mBottomSheetDialog = BottomSheetDialog(fragment.mContext, R.style.AppBottomSheetDialogTheme)
        val switshDateEcheance = view.findViewById<Switch>(R.id.switshDateEcheance)
        val switshAlphabetique = view.findViewById<Switch>(R.id.switshAlphabetique)
        val btnAZ = view.findViewById<Button>(R.id.btnAZ)
        val btnZA = view.findViewById<Button>(R.id.btnZA)

        // The switches are set before any styling because the branches below read the switches,
        // not the fragment flags.
        switshAlphabetique.isChecked = fragment.switshAlphabetiqueChecked
        switshDateEcheance.isChecked = fragment.switshDateEcheanceChecked
        if (switshAlphabetique.isChecked) {
            btnAZ.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_b)
            btnZA.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_w)
            btnZA.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.colorPrimaryBlue))
            btnAZ.isEnabled = true
            btnZA.isEnabled = true
            // When the flag is true, A-Z gets the _b background with white text and Z-A the _w
            // background with blue text. When it is false, the two swap. Either way the flag is
            // written back with the same value.
            if (fragment.switshAlphabetiqueCheckedAZ) {
                btnAZ.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_b)
                btnZA.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_w)
                btnZA.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.colorPrimaryBlue))
                btnAZ.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.white))
                fragment.switshAlphabetiqueCheckedAZ = true
            } else {
                btnAZ.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_w_l)
                btnZA.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_b_r)
                btnZA.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.white))
                btnAZ.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.colorPrimaryBlue))
                fragment.switshAlphabetiqueCheckedAZ = false
            }
        } else {
            // With alphabetical sorting off, both direction buttons are disabled and are not
            // restyled here.
            btnAZ.isEnabled = false
            btnZA.isEnabled = false
        }
        // Sorting by due date greys out and disables the alphabetical buttons
        if (switshDateEcheance.isChecked) {
            // Because this block runs after the alphabetical one, it overrides the backgrounds and
            // enabled state set there when both switches are on.
            btnAZ.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_g_r)
            btnZA.background = ContextCompat.getDrawable(fragment.activity!!, R.drawable.bg_btn_filter_g_l)
            btnZA.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.white))
            btnAZ.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.white))
            btnAZ.isEnabled = false
            btnZA.isEnabled = false
        }
        // Each listener receives this listener and the live views, so a toggle restyles the open
        // sheet. Each switch listener also gets the other switch.
        switshDateEcheance.setOnCheckedChangeListener(SwitchDateEcheanceListener(this, btnAZ, btnZA, switshAlphabetique))
        switshAlphabetique.setOnCheckedChangeListener(SwitchAlphabetiqueListener(this, btnAZ, btnZA, switshDateEcheance))
        btnAZ.setOnClickListener(BtnAZClickListener(this, btnAZ, btnZA))
        btnZA.setOnClickListener(BtnZAClickListener(this, btnAZ, btnZA))
        mBottomSheetDialog.setContentView(view)
        mBottomSheetDialog.show()
    }
}
