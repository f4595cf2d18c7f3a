/*
 * Opens a 24-hour time picker preset to the current hour and minute. It passes itself to
 * NightStartTimeSetListener so the picked time can reach the fragment through this listener's
 * fragment field.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.app.TimePickerDialog
import android.view.View
import java.util.Calendar

class NightStartClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {

        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)

        val mTimePicker = TimePickerDialog(
            fragment.activity!!,
            NightStartTimeSetListener(this),
            hour,
            minute,
            true
        )

        mTimePicker.show()
    }
}
