/*
 * Opens a 24-hour time picker preset to the current hour and minute. It passes itself to
 * NightEndTimeSetListener so the picked time can reach the fragment through this listener's
 * fragment field.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.app.TimePickerDialog
import android.view.View
import java.util.Calendar

class NightEndClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {

        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)

        val mTimePicker = TimePickerDialog(
            fragment.activity!!,
            NightEndTimeSetListener(this),
            hour,
            minute,
            true
        )

        mTimePicker.show()

    }
}
