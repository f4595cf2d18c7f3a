package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.models.DataCard
import fr.lorverio.qthdriver.screens.home.ReaderActivityKotlin.Companion as Reader

/**
 * What a file that could not be read contributes to the card file: a reader answer of [length]
 * zero bytes under its file id and, for a signed file, a zero signature (128 bytes on the first
 * generation, 64 on the second). The emptyX values of the identification read are in
 * ReaderActivityKotlin.kt (a value and a function of one JVM name can't share a file).
 */
internal fun emptyFile(fileId: String, length: Int, signatureLength: Int = 0) =
    DataCard(ccidAnswer("00".repeat(length), 0)).apply {
        this.fileId = fileId
        dataLength = "%04X".format(length)
        signatureDataLength = "%04X".format(signatureLength)
        resultSignatureData = "00".repeat(signatureLength)
    }

internal const val SIGNATURE_G1 = 128
internal const val SIGNATURE_G2 = 64

fun getEmptyDrivingLicenceInfo() = emptyFile(Reader.FILE_TACHO_Driving_Licence_Info, 53, SIGNATURE_G1)
fun getEmptyEventsData() = emptyFile(Reader.FILE_TACHO_Events_Data, 1728, SIGNATURE_G1)
fun getEmptyFaultsData() = emptyFile(Reader.FILE_TACHO_Faults_Data, 1152, SIGNATURE_G1)
fun getEmptyDriverActivityData() = emptyFile(Reader.FILE_TACHO_Driver_Activity_Data, 13780, SIGNATURE_G1)
fun getEmptyVehiclesUsed() = emptyFile(Reader.FILE_TACHO_Vehicles_Used, 6202, SIGNATURE_G1)
fun getEmptyPlaces() = emptyFile(Reader.FILE_TACHO_Places, 1121, SIGNATURE_G1)
fun getEmptyCurrentUsage() = emptyFile(Reader.FILE_TACHO_Current_Usage, 19, SIGNATURE_G1)
fun getEmptyControlActivityData() = emptyFile(Reader.FILE_TACHO_Control_Activity_Data, 46, SIGNATURE_G1)
fun getEmptySpecificConditions() = emptyFile(Reader.FILE_TACHO_Specific_Conditions, 280, SIGNATURE_G1)

fun getEmptyICCDataCard() = emptyFile(Reader.FILE_ICC, 25)
fun getEmptyICDataCard() = emptyFile(Reader.FILE_IC, 8)
fun getEmptyApplicationIdentifier() = emptyFile(Reader.FILE_TACHO_Application_Identifier, 17, SIGNATURE_G2)
fun getEmptyCardCertificate() = emptyFile(Reader.FILE_TACHOG2_CardMA_Certificate, 205)
fun getEmptyCardSignCertificate() = emptyFile(Reader.FILE_TACHOG2_CardSignCertificate, 205)
fun getEmptyCACertificate() = emptyFile(Reader.FILE_TACHO_CA_Certificate, 205)
fun getEmptyLinkCertificate() = emptyFile(Reader.FILE_TACHOG2_Link_Certificat, 204)
fun getEmptyIdentificationG2() = emptyFile(Reader.FILE_TACHO_Identification, 143, SIGNATURE_G2)
fun getEmptyCardDownload() = emptyFile(Reader.FILE_TACHO_Card_Download, 4, SIGNATURE_G2)
fun getEmptyDrivingLicenceInfoG2() = emptyFile(Reader.FILE_TACHO_Driving_Licence_Info, 53, SIGNATURE_G2)
fun getEmptyEventsDataG2() = emptyFile(Reader.FILE_TACHO_Events_Data, 3168, SIGNATURE_G2)
fun getEmptyFaultsDataG2() = emptyFile(Reader.FILE_TACHO_Faults_Data, 1152, SIGNATURE_G2)
fun getEmptyDriverActivityDataG2() = emptyFile(Reader.FILE_TACHO_Driver_Activity_Data, 13780, SIGNATURE_G2)
fun getEmptyVehiclesUsedG2() = emptyFile(Reader.FILE_TACHO_Vehicles_Used, 9602, SIGNATURE_G2)
fun getEmptySpecificConditionsG2() = emptyFile(Reader.FILE_TACHO_Specific_Conditions, 562, SIGNATURE_G2)
fun getEmptyVehicleUnitsUsedG2() = emptyFile(Reader.FILE_TACHO_VehicleUnits_Used, 2002, SIGNATURE_G2)
fun getEmptyPlacesG2() = emptyFile(Reader.FILE_TACHO_Places, 2354, SIGNATURE_G2)
fun getEmptyCurrentUsageG2() = emptyFile(Reader.FILE_TACHO_Current_Usage, 19, SIGNATURE_G2)
fun getEmptyGNSSPlacesG2() = emptyFile(Reader.FILE_TACHOG2_Gnss_Places, 6050, SIGNATURE_G2)
fun getEmptyControlActivityDataG2() = emptyFile(Reader.FILE_TACHO_Control_Activity_Data, 46, SIGNATURE_G2)

