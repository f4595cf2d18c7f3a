// Stand-in for the country picker library (com.ybs.countrypicker, not served): a dialog listing the
// real countries (ISO 3166 codes from java.util.Locale, names in French, sorted); it has no flags
// nor dial codes, so those come as 0 and null.
package com.ybs.countrypicker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.text.Collator
import java.util.Locale

class CountryPicker : DialogFragment() {

    private var listener: CountryPickerListener? = null

    fun setListener(listener: CountryPickerListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val countries = Locale.getISOCountries()
            .map { code -> Locale("", code).getDisplayCountry(Locale.FRENCH) to code }
            .sortedWith(compareBy(Collator.getInstance(Locale.FRENCH)) { it.first })
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(TITLE))
            .setItems(countries.map { it.first }.toTypedArray()) { _, which ->
                listener?.onSelectCountry(countries[which].first, countries[which].second, null, 0)
            }
            .create()
    }

    companion object {
        private const val TITLE = "dialogTitle"

        fun newInstance(dialogTitle: String) = CountryPicker().apply {
            arguments = Bundle().apply { putString(TITLE, dialogTitle) }
        }
    }
}
