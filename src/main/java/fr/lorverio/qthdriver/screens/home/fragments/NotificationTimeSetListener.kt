package fr.lorverio.qthdriver.screens.home.fragments

import android.app.TimePickerDialog
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatTextView
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import java.text.DecimalFormat
import java.text.NumberFormat

class NotificationTimeSetListener(val clickListener: NotificationTimeClickListener) :
    TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {

        // Stored as "HH:mm", the form NotificationTimeClickListener parses back.
        val formatter: NumberFormat = DecimalFormat("00")
        val txtHeureNotification: AppCompatTextView =
            clickListener.fragment.view!!.findViewById(R.id.txtHeureNotification)
        txtHeureNotification.text = "${formatter.format(hour)}:${formatter.format(minute)}"
        SharedPreferencesUtils.setHeureNotification("${formatter.format(hour)}:${formatter.format(minute)}")

    }
}
