/*
 * Takes the time picked in the night-start dialog and formats it as zero-padded HH:mm. It writes
 * that one string both to the fragment's night-start text view and to stored preferences, and
 * needs the fragment's view to still exist.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.app.TimePickerDialog
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatTextView
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import java.text.DecimalFormat
import java.text.NumberFormat

class NightStartTimeSetListener(val clickListener: NightStartClickListener) :
    TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {

        // The "00" pattern pads each part to two digits, so hour 9 and minute 0 give "09:00".
        val formatter: NumberFormat = DecimalFormat("00")
        val TxtNightStart: AppCompatTextView =
            clickListener.fragment.view!!.findViewById(R.id.txtNightStart)
        TxtNightStart.text = "${formatter.format(hour)}:${formatter.format(minute)}"
        SharedPreferencesUtils.setNightStart("${formatter.format(hour)}:${formatter.format(minute)}")

    }
}
