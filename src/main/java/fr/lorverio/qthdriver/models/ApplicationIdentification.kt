package fr.lorverio.qthdriver.models

/** EF Application_Identification of a driver card. */
data class ApplicationIdentification(val driverCardApplicationIdentification: DriverCardApplicationIdentification)

/** The sizes of the card's record files; the last two exist only on a second-generation card. */
data class DriverCardApplicationIdentification(
    val noOfEventsPerType: Int,
    val noOfFaultsPerType: Int,
    val activityStructureLength: Int,
    val noOfCardVehicleRecords: Int,
    val noOfCardPlaceRecords: Int,
    val noOfGNSSCDRecords: Int = 0,
    val noOfCardVehicleUnitRecords: Int = 0
)
