/*
 * Reads a card's files through the activity's ReadFile, first in the current directory and then,
 * when ChangeDirectoryTACHO_G2 returns true, a second set read with the extra "SMRDT" argument. A
 * few of the files are turned into model objects with DataParsing and DataParsingG2. Each read and
 * most parses write activity.status, and the UI step posted right after it reads the outcome
 * through the activity. The raw results of each set are concatenated onto activity.resultData in a
 * fixed order once that set is done. Only the driver activity, vehicles used and card download
 * objects from the first set reach FinishReadingTask.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.models.CardDownload
import fr.lorverio.qthdriver.models.CardDriverActivity
import fr.lorverio.qthdriver.models.CardVehiclesUsed
import fr.lorverio.qthdriver.models.DataCard
import fr.lorverio.qthdriver.utils.Convert
import fr.lorverio.qthdriver.utils.cardlib.BinaryReader
import fr.lorverio.qthdriver.utils.cardlib.DataParsing
import fr.lorverio.qthdriver.utils.cardlib.DataParsingG2

/**
 * Reads the card files one after another on this worker thread and posts a step to the
 * UI thread after each group. A read failure only sets status to "empty" and the next file is
 * still read. The two card-loss messages are rethrown to the outer catch, which skips everything
 * left, including the resultData append.
 */
class ReaderActivityKotlinStartThread(val activity: ReaderActivityKotlin) : Thread() {
    // The name the Task steps give the activity
    val reader get() = activity

    /**
     * Runs on the new thread only when the thread is started with start(). Calling run() directly
     * would do all the card I/O on the caller's thread, and that blocks the UI if the caller is
     * the activity.
     */
    override fun run() {
        // Any exception that reaches this outer try ends the run at once. That covers a rethrown
        // card loss, a null exception message and a parse error not caught per file. In each case
        // the run goes straight to ShowDriverCardTask.
        try {
            // The preset fields stay in dataCardDownload when ReadFile throws, because the catch
            // below does not reset this variable. They are then what toString(4) appends to
            // resultData.
            var dataCardDownload = DataCard("")
            dataCardDownload.dataLength = "0004"
            dataCardDownload.fileId = "050E"
            dataCardDownload.signatureDataLength = "0080"
            dataCardDownload.resultSignatureData = "6A968960748F3547BCC3379E32A3805D6D439316A8482744D0116BD417ED36BE4326828DF33A69496748B8DFCBEB964B7DB92EA115ED3CFA3AD6CEC74A6D71CEE0B73646A1A4C62C14E468315899A70F339B6D96CDEE44A95528BB83DBC3C795726259CD1079901774AF3D3736C246F2F9A298F094C098719C2A6BEC62AE7660"
            dataCardDownload.resultData = "800600000000170000005FA25E1F9000"
            // Stays a fresh CardDownload when the read or the parse fails, so FinishReadingTask
            // always receives an object.
            var cardDownload = CardDownload()
            try {

                // The read and the parse share one try here. If the parse fails, status becomes
                // empty, but dataCardDownload still holds the data that was read, and that data is
                // appended later.
                dataCardDownload = activity.ReadFile(
                    ReaderActivityKotlin.FILE_TACHO_Card_Download,
                    4,
                    true
                )
                // The first 20 hex characters and the last 4 are cut off. For a resultData of 32
                // characters, like the preset above, substring(20, 28) keeps 8 characters, which
                // hexStringToByteArray turns into 4 bytes. A response shorter than 24 characters
                // makes substring throw. Its message is not one of the two card-loss texts, so it
                // ends as status empty.
                cardDownload = DataParsing.ReadCardDownload(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataCardDownload.resultData.substring(
                                20,
                                dataCardDownload.resultData.length - 4
                            )
                        )
                    )
                )
                // Set only when both the read and the parse succeed. CardDownloadLogStep is posted
                // after this outcome.
                activity.status = "ok"
            } catch (ex: Exception) {

                // a lost card aborts the whole read, any other error only marks the file as empty
                var errorTxt = ex.message!!
                // The two messages are compared as exact strings. Any other text falls through to
                // status empty, and reading goes on with the next file. If ex.message is null, the
                // !! throws a NullPointerException from inside this catch, and that also reaches
                // the outer catch. Every read below repeats this check.
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                // Only the status is changed here. Unlike the catches that follow,
                // dataCardDownload is not replaced by a placeholder.
                activity.status = "empty"
            }
            // From this worker thread, runOnUiThread queues the step on the main thread and
            // returns at once. The step may therefore run while later files are already being read
            // and status has moved on.
            activity.runOnUiThread(CardDownloadLogStep(this))


            // Starts from the empty placeholder, so the parse below always has a DataCard to work
            // on, whether or not the read succeeds.
            var dataDrivingLicenceInfo: DataCard = getEmptyDrivingLicenceInfo()

            try {

                dataDrivingLicenceInfo = activity.ReadFile(
                    ReaderActivityKotlin.FILE_TACHO_Driving_Licence_Info,
                    53,
                    true
                )
                activity.status = "ok"

            } catch (ex: Exception) {

                dataDrivingLicenceInfo = getEmptyDrivingLicenceInfo()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            try {
                // Runs even after a failed read, on the placeholder's resultData. Whether that
                // parse succeeds depends on what getEmptyDrivingLicenceInfo holds. The parse
                // outcome overwrites the read's status, so DrivingLicenceLogStep is posted after
                // the parse result, not the read result.
                val (drivingLicenceInfo) = DataParsing.ReadDrivingLicenceInfo(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataDrivingLicenceInfo.resultData.substring(
                                20,
                                dataDrivingLicenceInfo.resultData.length - 4
                            )
                        )
                    )
                )

                activity.status = "ok"
            } catch (ex: Exception) {

                activity.status = "empty"
            }
            activity.runOnUiThread(DrivingLicenceLogStep(this))

            // The number passed to each ReadFile appears again in the matching toString call of
            // the resultData append: 1728 here and toString(1728) there. Change the two together.
            var dataEventData: DataCard = getEmptyEventsData()
            try {
                dataEventData =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Events_Data,
                        1728,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataEventData = getEmptyEventsData()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()

                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            try {

                // The reader's prefix and status are cut as for the driving licence. The record count is taken from
                // activity.applicationIdentification, so that value must already hold the card's
                // counts when this runs.
                val (eventdata) = DataParsing.ReadEventsData(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataEventData.resultData.substring(20, dataEventData.resultData.length - 4)
                        )
                    ),
                    activity.applicationIdentification.driverCardApplicationIdentification.noOfEventsPerType.toInt()
                )
                activity.status = "ok"
            } catch (ex: Exception) {
                activity.status = "empty"
            }
            // EventsLogStep is posted after the parse. A successful read followed by a failing
            // parse therefore still shows status empty.
            activity.runOnUiThread(EventsLogStep(this))

            // Faults are read but not parsed in this run. The status in place when
            // FaultsLogProgressTask is posted comes from the read itself.
            var dataFaultsData: DataCard = getEmptyFaultsData()
            try {
                dataFaultsData =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Faults_Data,
                        1152,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataFaultsData = getEmptyFaultsData()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()

                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }

            activity.runOnUiThread(FaultsLogProgressTask(this))
            var dataDriverActData: DataCard = getEmptyDriverActivityData()
            try {
                dataDriverActData =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Driver_Activity_Data,
                        13780,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataDriverActData = getEmptyDriverActivityData()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }

            // This file gets two UI steps. DriverActivityLogTask is posted after the read, and
            // DriverActivityStatusTask after the parse below, so each follows a different status.
            activity.runOnUiThread(DriverActivityLogTask(this))
            var driverActivity = CardDriverActivity()
            try {

                // The parsed value is kept for FinishReadingTask.
                driverActivity = DataParsing.ReadDriverActivityData(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataDriverActData.resultData.substring(20, dataDriverActData.resultData.length - 4)
                        )
                    ),
                    13776
                ).cardDriverActivity
                // This ok replaces the read's ok. A failed parse leaves status empty even after a
                // good read, and DriverActivityStatusTask is posted after that.
                activity.status = "ok"
            } catch (ex: Exception) {
                // Keeps driverActivity non-null, so FinishReadingTask always receives an object even when
                // parsing fails.
                driverActivity = CardDriverActivity()
                activity.status = "empty"
            }
            activity.runOnUiThread(DriverActivityStatusTask(this))

            var dataVehiclesUsed: DataCard = getEmptyVehiclesUsed()

            try {
                dataVehiclesUsed =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Vehicles_Used,
                        6202,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataVehiclesUsed = getEmptyVehiclesUsed()
                var errorTxt = ex.message!!

                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            activity.runOnUiThread(VehiclesUsedLogTask(this))
            var vehiclesUsed = CardVehiclesUsed()


            try {
                // The record count comes from activity.applicationIdentification, like the event
                // count above. The same precondition holds: that object must already carry the
                // card's counts.
                vehiclesUsed = DataParsing.ReadCardVehiclesUsed(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataVehiclesUsed.resultData.substring(20, dataVehiclesUsed.resultData.length - 4)
                        )
                    ),
                    activity.applicationIdentification.driverCardApplicationIdentification.noOfCardVehicleRecords.toInt()
                )

                activity.status = "ok"
            } catch (ex: Exception) {
                activity.status = "empty"
                // Like driverActivity, this falls back to an empty object that is later handed to
                // FinishReadingTask.
                vehiclesUsed = CardVehiclesUsed()
            }
            // Like driver activity, vehicles used gets one step after the read
            // (VehiclesUsedLogTask) and one after the parse (this one).
            activity.runOnUiThread(VehiclesUsedStatusTask(this))

            // Places are read but not parsed here. PlacesLogTask is posted after the read status,
            // and the raw data only goes into resultData.
            var dataPlaces: DataCard = getEmptyPlaces()

            try {
                dataPlaces =
                    activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Places, 1121, true)
                activity.status = "ok"
            } catch (ex: Exception) {
                dataPlaces = getEmptyPlaces()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            activity.runOnUiThread(PlacesLogTask(this))


            var dataCurrentUsage: DataCard = getEmptyCurrentUsage()
            try {
                dataCurrentUsage =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Current_Usage,
                        19,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataCurrentUsage = getEmptyCurrentUsage()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            try {

                // The outcome of this parse, not of the read, sets the status that
                // CurrentUsageLogStep is posted after.
                val (actualCurrentUsage) = DataParsing.ReadCurrentUsage(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataCurrentUsage.resultData.substring(
                                20,
                                dataCurrentUsage.resultData.length - 4
                            )
                        )
                    )
                )

                activity.status = "ok"

            } catch (ex: Exception) {
                activity.status = "empty"
            }
            activity.runOnUiThread(CurrentUsageLogStep(this))

            // Control activity follows the same pattern: read into a placeholder, parse whatever
            // is held, then post ControlActivityLogStep after the parse status.
            var dataControlActivty: DataCard =
                getEmptyControlActivityData()



            try {
                dataControlActivty =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Control_Activity_Data,
                        46,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataControlActivty = getEmptyControlActivityData()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            try {

                val (actualControlActivty) = DataParsing.ReadControlActivityData(
                    BinaryReader(
                        Convert.hexStringToByteArray(
                            dataControlActivty.resultData.substring(
                                20,
                                dataControlActivty.resultData.length - 4
                            )
                        )
                    )
                )

                activity.status = "ok"
            } catch (ex: Exception) {
                activity.status = "empty"
            }
            activity.runOnUiThread(ControlActivityLogStep(this))

            // Specific conditions are read but not parsed. Theirs is the last status before the
            // first set is appended to resultData.
            var dataSpecificCondition: DataCard =
                getEmptySpecificConditions()
            try {
                dataSpecificCondition =
                    activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Specific_Conditions,
                        280,
                        true
                    )
                activity.status = "ok"
            } catch (ex: Exception) {
                dataSpecificCondition = getEmptySpecificConditions()
                var errorTxt = ex.message!!
                if (errorTxt == "NO CARD DETECTED")
                    throw Exception()
                if (errorTxt == "holder3.GetString() must not be null")
                    throw Exception()
                activity.status = "empty"
            }
            activity.runOnUiThread(SpecificConditionsLogStep(this))
            // Reached only when no card loss came up in the first set. Files are appended in read
            // order, each with the same number it was read with. A failed file contributes its
            // placeholder DataCard, except card download, which contributes the preset fields set
            // at the top.
            activity.resultData =
                activity.resultData + dataCardDownload.toString(4) +
                        dataDrivingLicenceInfo.toString(53) + dataEventData.toString(1728) +
                        dataFaultsData.toString(1152) + dataDriverActData.toString(13780) +
                        dataVehiclesUsed.toString(6202) + dataPlaces.toString(1121) +
                        dataCurrentUsage.toString(19) + dataControlActivty.toString(46) +
                        dataSpecificCondition.toString(280)

            // second generation (G2) application
            val hasG2Application = activity.ChangeDirectoryTACHO_G2()

            // When this is false, none of the second-set files are read. resultData then holds
            // only the first-set part when FinishReadingTask runs.
            if (hasG2Application) {
                var dataICC: DataCard = getEmptyICCDataCard()

                try {
                    // The third argument is false here. The same goes for IC and the four
                    // certificates, and exactly those six files are later appended with
                    // toStringDataG2 instead of toString(n, 3).
                    dataICC = activity.ReadFile(ReaderActivityKotlin.FILE_ICC, 25, false, "SMRDT")
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataICC = getEmptyICCDataCard()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }

                // The ICC data is never parsed, so G2IccLogStep is posted after the ICC read
                // status alone.
                activity.runOnUiThread(G2IccLogStep(this))

                var dataIC = getEmptyICDataCard()
                try {

                    dataIC = activity.ReadFile(
                        ReaderActivityKotlin.FILE_IC,
                        8,
                        false,
                        "SMRDT"
                    )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataIC = getEmptyICDataCard()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                // Application Identification G2
                activity.runOnUiThread(G2IcLogStep(this))
                // The application identifier has to be read before the GNSS places. The record
                // count parsed from it is passed to ReadGnssPlaces further down.
                var dataApplicationIdentifier = getEmptyApplicationIdentifier()
                try {


                    dataApplicationIdentifier =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Application_Identifier,
                            17,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataApplicationIdentifier = getEmptyApplicationIdentifier()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }

                // This parse has no try of its own. If it throws, for example on a resultData
                // shorter than 24 hex characters, the outer catch ends the whole read. The
                // first-set part already appended stays in resultData, and FinishReadingTask is
                // never posted.
                var applicationIdentificationG2 =
                    DataParsingG2.ReadApplicationIdentification(
                        BinaryReader(
                            Convert.hexStringToByteArray(
                                dataApplicationIdentifier.resultData.substring(
                                    20,
                                    dataApplicationIdentifier.resultData.length - 4
                                )
                            )
                        )
                    )

                // card certificates G2
                activity.runOnUiThread(G2ApplicationIdentifierLogStep(this))
                // Each certificate keeps its own placeholder on failure. CardMA, CardSign and CA
                // are read with 205 and the link certificate with 204, and each toStringDataG2
                // call repeats its number.
                var dataCardMACertificate = getEmptyCardCertificate()
                try {

                    dataCardMACertificate =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHOG2_CardMA_Certificate,
                            205,
                            false,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataCardMACertificate = getEmptyCardCertificate()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2CardMaCertificateLogStep(this))
                var dataCardSignCertificate = getEmptyCardSignCertificate()
                try {

                    dataCardSignCertificate =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHOG2_CardSignCertificate,
                            205,
                            false,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataCardSignCertificate = getEmptyCardSignCertificate()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2CardSignCertificateLogStep(this))
                var dataCACertificate = getEmptyCACertificate()
                try {

                    dataCACertificate =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_CA_Certificate,
                            205,
                            false,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataCACertificate = getEmptyCACertificate()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2CaCertificateLogStep(this))
                var dataLinkCertificate = getEmptyLinkCertificate()
                try {

                    dataLinkCertificate =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHOG2_Link_Certificat,
                            204,
                            false,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataLinkCertificate = getEmptyLinkCertificate()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2LinkCertificateLogStep(this))
                // Identification G2

                var dataIdentificationG2 = getEmptyIdentificationG2()
                try {

                    dataIdentificationG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Identification,
                            143,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataIdentificationG2 = getEmptyIdentificationG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                // Card Download G2
                activity.runOnUiThread(G2IdentificationLogStep(this))
                // Card download and driving licence are read a second time here, now with "SMRDT".
                // They are appended separately with toString(4, 3) and toString(53, 3), and the
                // first-set copies stay in resultData as well.
                var dataCardDownloadG2 = getEmptyCardDownload()
                try {

                    dataCardDownloadG2 = activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Card_Download,
                        4,
                        true,
                        "SMRDT"
                    )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataCardDownloadG2 = getEmptyCardDownload()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2CardDownloadLogStep(this))

                var dataDrivingLicenceInfoG2 = getEmptyDrivingLicenceInfoG2()
                try {
                    dataDrivingLicenceInfoG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Driving_Licence_Info,
                            53,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataDrivingLicenceInfoG2 = getEmptyDrivingLicenceInfoG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2DrivingLicenceLogStep(this))
                var dataEventDataG2 = getEmptyEventsDataG2()
                try {


                    // Events are read with 3168 here, against 1728 in the first set. None of the
                    // second-set reads from here on except the GNSS places is parsed, so each
                    // following step is posted after the read status.
                    dataEventDataG2 = activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Events_Data,
                        3168,
                        true,
                        "SMRDT"
                    )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataEventDataG2 = getEmptyEventsDataG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2EventsLogStep(this))
                var dataFaultsDataG2 = getEmptyFaultsDataG2()
                try {

                    dataFaultsDataG2 = activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Faults_Data,
                        1152,
                        true,
                        "SMRDT"
                    )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataFaultsDataG2 = getEmptyFaultsDataG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2FaultsLogStep(this))
                var dataDriverActDataG2 = getEmptyDriverActivityDataG2()
                try {

                    dataDriverActDataG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Driver_Activity_Data,
                            13780,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataDriverActDataG2 = getEmptyDriverActivityDataG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2DriverActivityLogStep(this))
                var dataVehiclesUsedG2 = getEmptyVehiclesUsedG2()
                try {

                    // Vehicles used is read with 9602 here, against 6202 in the first set. Vehicle
                    // units used, read next, appears only in this second set.
                    dataVehiclesUsedG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Vehicles_Used,
                            9602,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataVehiclesUsedG2 = getEmptyVehiclesUsedG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2VehiclesUsedLogStep(this))
                var dataSpecificConditionsG2 = getEmptySpecificConditionsG2()
                try {

                    dataSpecificConditionsG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Specific_Conditions,
                            562,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataSpecificConditionsG2 = getEmptySpecificConditionsG2()

                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }

                activity.runOnUiThread(G2SpecificConditionsLogStep(this))
                var dataVehiclesUnitUsedG2 = getEmptyVehicleUnitsUsedG2()
                try {

                    dataVehiclesUnitUsedG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_VehicleUnits_Used,
                            2002,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataVehiclesUnitUsedG2 = getEmptyVehicleUnitsUsedG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }

                activity.runOnUiThread(G2VehicleUnitsLogStep(this))
                var dataPlacesG2 = getEmptyPlacesG2()
                try {

                    dataPlacesG2 = activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Places,
                        2354,
                        true,
                        "SMRDT"
                    )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataPlacesG2 = getEmptyPlacesG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(G2PlacesLogStep(this))
                var dataCurrentUsageG2 = getEmptyCurrentUsageG2()
                try {

                    // same size as the first generation
                    dataCurrentUsageG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHO_Current_Usage,
                            19,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataCurrentUsageG2 = getEmptyCurrentUsageG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                activity.runOnUiThread(TachoUsageLogTask(this))
                // A failed GNSS read leaves the placeholder in place, and the placeholder is what
                // gets handed to ReadGnssPlaces below.
                var dataGNSSPlacesG2 = getEmptyGNSSPlacesG2()
                try {

                    dataGNSSPlacesG2 =
                        activity.ReadFile(
                            ReaderActivityKotlin.FILE_TACHOG2_Gnss_Places,
                            6050,
                            true,
                            "SMRDT"
                        )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataGNSSPlacesG2 = getEmptyGNSSPlacesG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }

                activity.runOnUiThread(GnssPlacesLogTask(this))

                try {
                    // This uses DataParsing.hexStringToByteArray on the whole resultData with no
                    // stripping. A null noOfGNSSCDRecords makes the !! throw inside this try, so
                    // that case is ignored as well.
                    DataParsingG2.ReadGnssPlaces(
                        BinaryReader(
                            DataParsing.hexStringToByteArray(dataGNSSPlacesG2.resultData)
                        ),
                        applicationIdentificationG2.driverCardApplicationIdentification!!.noOfGNSSCDRecords
                    )
                } catch (e: Exception) {
                    // GNSS places parsing errors are ignored
                }

                // The status seen by ControlActivityLogTask comes from this read, because the GNSS parse above
                // never sets status.
                var dataControlActivtyG2 = getEmptyControlActivityDataG2()

                try {

                    dataControlActivtyG2 = activity.ReadFile(
                        ReaderActivityKotlin.FILE_TACHO_Control_Activity_Data,
                        46,
                        true,
                        "SMRDT"
                    )
                    activity.status = "ok"
                } catch (ex: Exception) {
                    dataControlActivtyG2 = getEmptyControlActivityDataG2()
                    var errorTxt = ex.message!!
                    if (errorTxt == "NO CARD DETECTED")
                        throw Exception()
                    if (errorTxt == "holder3.GetString() must not be null")
                        throw Exception()
                    activity.status = "empty"
                }
                // This is the last UI step of the second set. It is queued before the second-set
                // append below, so it may run before or after resultData changes.
                activity.runOnUiThread(ControlActivityLogTask(this))

                // The append order differs from the read order. The application identifier and
                // identification come after the faults file, and the GNSS places come before
                // driver activity, while reading put the identifier right after IC and the GNSS
                // places near the end.
                activity.resultData = activity.resultData + dataICC.toStringDataG2(25) +
                        dataIC.toStringDataG2(8) + dataCardMACertificate.toStringDataG2(205) +
                        dataCardSignCertificate.toStringDataG2(205) +
                        dataCACertificate.toStringDataG2(205) +
                        dataLinkCertificate.toStringDataG2(204) +
                        dataCardDownloadG2.toString(4, 3) +
                        dataDrivingLicenceInfoG2.toString(53, 3) +
                        dataEventDataG2.toString(3168, 3) +
                        dataFaultsDataG2.toString(1152, 3) +
                        dataApplicationIdentifier.toString(17, 3) +
                        dataIdentificationG2.toString(143, 3) +
                        dataPlacesG2.toString(2354, 3) +
                        dataGNSSPlacesG2.toString(6050, 3) +
                        dataDriverActDataG2.toString(13780, 3) +
                        dataVehiclesUsedG2.toString(9602, 3) +
                        dataSpecificConditionsG2.toString(562, 3) +
                        dataVehiclesUnitUsedG2.toString(2002, 3) +
                        dataCurrentUsageG2.toString(19, 3) +
                        dataControlActivtyG2.toString(46, 3)
            }
            // Both tasks are queued from this thread one after the other. The main thread
            // therefore runs ProgressNearlyDoneTask before FinishReadingTask, and both after every
            // step queued earlier.
            activity.runOnUiThread(ProgressNearlyDoneTask(this))

            // Receives only the objects parsed from the first set. Each one is a fresh empty
            // instance when its parse failed, so no null comes from here.
            activity.runOnUiThread(
                FinishReadingTask(
                    this,
                    driverActivity,
                    vehiclesUsed,
                    cardDownload
                )
            )


        } catch (ex: Exception) {

            // Only this step is posted here, and no FinishReadingTask. resultData keeps whatever
            // was appended before the failure: nothing, the first-set part, or the first-set part
            // without the second-set part.
            activity.runOnUiThread(ShowDriverCardTask(this))

        }
    }
}
