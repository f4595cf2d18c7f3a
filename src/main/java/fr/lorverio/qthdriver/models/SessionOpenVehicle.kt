/*
 * Gson model pairing an integer registration nation code with a registration number string.
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

data class SessionOpenVehicle(
    @SerializedName("vehicleRegistrationNation")
    val vehicleRegistrationNation: Int,
    @SerializedName("vehicleRegistrationNumber")
    val vehicleRegistrationNumber: String
)
