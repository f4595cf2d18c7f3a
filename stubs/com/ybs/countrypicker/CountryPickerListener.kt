// Stand-in for the country picker library (com.ybs.countrypicker, not served): see CountryPicker.kt.
package com.ybs.countrypicker

interface CountryPickerListener {
    fun onSelectCountry(name: String?, code: String?, dialCode: String?, flagDrawableResID: Int)
}
