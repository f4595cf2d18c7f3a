/*
 * Stores whether the HH:mm radio button is the checked one, so any other choice in the group saves
 * false.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.widget.RadioGroup
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

object TimeModeCheckedListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        SharedPreferencesUtils.setTimeModeHHMM(checkedId == R.id.radioHHMM)
    }
}
