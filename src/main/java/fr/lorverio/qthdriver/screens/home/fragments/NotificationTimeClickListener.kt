/*
 * Opens a 24-hour time picker preset to the stored notification time and hands the picked value to
 * NotificationTimeSetListener.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.app.TimePickerDialog
import android.view.View
import android.widget.Toast
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import java.util.Calendar

class NotificationTimeClickListener(val fragment: SettingsFragment) : View.OnClickListener {


    override fun onClick(v: View?) {

        val mcurrentTime = Calendar.getInstance()
        var hourOfDay = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        var minute = mcurrentTime.get(Calendar.MINUTE)

        // Start from the saved "HH:mm" notification time, falling back to the current time
        try {
            // For example, "07:45" gives hour 7 and minute 45. A null value, a too-short string or
            // non-digits throw, and the exception is shown as a toast. Any field not yet assigned
            // keeps the current time.
            hourOfDay = SharedPreferencesUtils.getHeureNotification()!!.substring(0, 2).toInt()
            minute = SharedPreferencesUtils.getHeureNotification()!!.substring(3, 5).toInt()
        } catch (e: Exception) {
            Toast.makeText(fragment.activity, e.message, Toast.LENGTH_SHORT).show()
        }

        val mTimePicker = TimePickerDialog(
            fragment.activity!!,
            NotificationTimeSetListener(this),
            hourOfDay,
            minute,
            true           // Yes 24 hour time
        )

        mTimePicker.show()


    }
}
