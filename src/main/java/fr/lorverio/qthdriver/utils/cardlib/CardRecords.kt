package fr.lorverio.qthdriver.utils.cardlib

import fr.lorverio.qthdriver.models.CardDriverActivity

// What the parser gives for the card files that have no model of their own: the parts that are
// read. Times are UTC, "yyyy-MM-ddTHH:mm:ssZ".

/** EF Driving_Licence_Info: the licence's issuing authority. */
data class CardDrivingLicenceInformation(val drivingLicenceIssuingAuthority: String)

/** EF Events_Data: how many event records, of every type, are filled in. */
data class EventsData(val noOfRecordedEvents: Int)

/** EF Driver_Activity_Data. */
data class DriverActivityData(val cardDriverActivity: CardDriverActivity)

/** EF Current_Usage: when the card was last inserted in a vehicle. */
data class CardCurrentUse(val sessionOpenTime: String)

/** EF Control_Activity_Data: the type of the last control. */
data class CardControlActivityDataRecord(val controlType: Int)

/** EF GNSS_Places (second generation): places every three hours of accumulated driving. */
data class GnssPlaces(val gnssAccumulatedDrivingRecords: List<GnssAccumulatedDrivingRecord>)

/** latitude and longitude in decimal degrees; odometer in km. */
data class GnssAccumulatedDrivingRecord(
    val timeStamp: String,
    val latitude: Double,
    val longitude: Double,
    val vehicleOdometerValue: Int
)
