package fr.lorverio.qthdriver.utils.cardlib

import fr.lorverio.qthdriver.models.CardDriverActivity
import fr.lorverio.qthdriver.models.SessionOpenVehicle

// What the parser gives for the card files that have no model of their own. Times are UTC,
// "yyyy-MM-ddTHH:mm:ssZ"; nations are the tachograph's numeric nation codes.

/** EF ICC. */
data class CardIccIdentification(
    val clockStop: Int,
    val cardExtendedSerialNumber: String,
    val cardApprovalNumber: String,
    val cardPersonaliserID: Int,
    val embedderIcAssemblerId: String,
    val icIdentifier: String
)

/** EF IC. */
data class CardChipIdentification(val icSerialNumber: String, val icManufacturingReferences: String)

/** EF Driving_Licence_Info. */
data class CardDrivingLicenceInformation(
    val drivingLicenceIssuingAuthority: String,
    val drivingLicenceIssuingNation: Int,
    val drivingLicenceNumber: String
)

/** EF Events_Data: the recorded events of every type. */
data class EventsData(val cardEventRecords: List<CardEventRecord>)

data class CardEventRecord(
    val eventType: Int,
    val eventBeginTime: String,
    val eventEndTime: String,
    val eventVehicleRegistration: SessionOpenVehicle
)

/** EF Driver_Activity_Data. */
data class DriverActivityData(val cardDriverActivity: CardDriverActivity)

/** EF Current_Usage: the vehicle the card was last inserted in. */
data class CardCurrentUse(val sessionOpenTime: String, val sessionOpenVehicle: SessionOpenVehicle)

/** EF Control_Activity_Data: the last control. */
data class CardControlActivityDataRecord(
    val controlType: Int,
    val controlTime: String,
    val controlCardType: Int,
    val controlCardIssuingMemberState: Int,
    val controlCardNumber: String,
    val controlVehicleRegistration: SessionOpenVehicle,
    val controlDownloadPeriodBegin: String,
    val controlDownloadPeriodEnd: String
)

/** EF GNSS_Places (second generation): places every three hours of accumulated driving. */
data class GnssPlaces(
    val gnssADPointerNewestRecord: Int,
    val gnssAccumulatedDrivingRecords: List<GnssAccumulatedDrivingRecord>
)

/** latitude and longitude in decimal degrees; accuracy in metres; odometer in km. */
data class GnssAccumulatedDrivingRecord(
    val timeStamp: String,
    val gnssTimeStamp: String,
    val gnssAccuracy: Int,
    val latitude: Double,
    val longitude: Double,
    val vehicleOdometerValue: Int
)
