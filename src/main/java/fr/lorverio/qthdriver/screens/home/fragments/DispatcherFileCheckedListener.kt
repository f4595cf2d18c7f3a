/*
 * Saves a checkbox or switch state straight into the dispatcher-file popup preference each time
 * the user toggles it.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.widget.CompoundButton
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

object DispatcherFileCheckedListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        SharedPreferencesUtils.setPopupShowDispatcherFile(isChecked)
    }


}
