package fr.lorverio.qthdriver.models

/** EF Vehicles_Used: the index of the newest record and the vehicle records in use. */
data class CardVehiclesUsed(
    val vehiclePointerNewestRecord: Int = 0,
    val cardVehicleRecords: List<CardVehicleRecord> = emptyList()
)

/** One vehicle used: odometer in km, first and last use (UTC, "yyyy-MM-ddTHH:mm:ssZ"). */
data class CardVehicleRecord(
    val vehicleOdometerBegin: Int,
    val vehicleOdometerEnd: Int,
    val vehicleFirstUse: String,
    val vehicleLastUse: String,
    val vehicleRegistration: SessionOpenVehicle,
    val vuDataBlockCounter: Int
)
