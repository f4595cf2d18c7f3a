/*
 * Reads six card files one after another through the activity's ReadFile, trims each hex response
 * and parses some of them with DataParsing, storing the application identification and
 * identification results on the activity. Each stage sets the shared activity.status to "ok" or
 * "empty" before the next UI task is posted, so the posted tasks can read the status of the stage
 * just finished. The four tachograph files are read only after ChangeDirectoryTACHO, which runs
 * between the IC stage and the certificate reads. The raw results of all six reads, including
 * empty placeholders, are finally handed to IdentificationReadTask.
 */
package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.Convert
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import fr.lorverio.qthdriver.utils.cardlib.BinaryReader
import fr.lorverio.qthdriver.utils.cardlib.DataParsing

/**
 * Reads the card files in a fixed order on a background thread and hands each stage to the UI
 * thread through runOnUiThread. Any exception that reaches the outer catch ends the sequence and
 * runs InsertCardAgainTask.
 */
class ReaderStartThread(val activity: ReaderActivityKotlin) : Thread() {

    /**
     * Every stage uses the same pattern: a failed read falls back to its empty placeholder with
     * status "empty", while the messages "NO CARD DETECTED" and "holder3.GetString() must not be
     * null" are rethrown to abort the whole run. A null exception message makes the !! throw,
     * which also reaches the outer catch.
     */
    override fun run() {
        try {
            var dataCardICC = emptyICCDataCard

            try {
                dataCardICC = this.activity.ReadFile(ReaderActivityKotlin.FILE_ICC, 25, false)
                // resultData is a hex string; substring(20, length - 4) drops its first 20 and
                // last 4 characters. For a 70-character response this keeps characters 20 to 65,
                // i.e. 46 hex digits, or 23 bytes.
                val endIndex = dataCardICC.resultData.length - 4

                // The parsed value is discarded here; only whether parsing throws affects the
                // stage status.
                DataParsing.ReadCardIccIdentification(BinaryReader(Convert.hexStringToByteArray(dataCardICC.resultData.substring(20, endIndex))))

                this.activity.status = "ok"
            }
            catch (e: Exception) {
                dataCardICC = emptyICCDataCard
                val message = e.message!!

                if (message != "NO CARD DETECTED") {
                    if (message != "holder3.GetString() must not be null") {
                        this.activity.status = "empty"
                    } else {
                        throw Exception()
                    }
                } else {
                    throw Exception()
                }
            }

            // Posted whether the ICC stage ended "ok" or "empty"; only the two rethrown cases skip
            // it.
            this.activity.runOnUiThread(ReadingStartedTask(this))

            var icData = emptyICDataCard

            try {
                icData = this.activity.ReadFile(ReaderActivityKotlin.FILE_IC, 8, false)
                val endIndex = icData.resultData.length - 4
                DataParsing.ReadIc(BinaryReader(Convert.hexStringToByteArray(icData.resultData.substring(20, endIndex))))

                this.activity.status = "ok"
            } catch (e: Exception) {

                icData = emptyICDataCard
                val message = e.message!!
                if (message != "NO CARD DETECTED") {
                    if (message != "holder3.GetString() must not be null") {
                        this.activity.status = "empty"

                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            this.activity.runOnUiThread(IcLogTask(this))
            // Outside any inner try, so a failure here goes straight to the outer catch and
            // InsertCardAgainTask.
            this.activity.ChangeDirectoryTACHO()
            this.activity.runOnUiThread(ReadingStateTask(this))

            var tachographCardCertificate = emptyTachographCardCertificate


            try {
                // The two certificates are kept as raw read results and not parsed in this method.
                tachographCardCertificate = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Card_Certificate, 194, false)

                this.activity.status = "ok"
            } catch (e: Exception) {

                tachographCardCertificate = emptyTachographCardCertificate
                val message = e.message!!
                if (message != "NO CARD DETECTED") {
                    if (message != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            var tachographCaCertificate = emptyTachographCaCertificate


            try {
                tachographCaCertificate = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_CA_Certificate, 194, false)

                this.activity.status = "ok"
            } catch (e: Exception) {

                tachographCaCertificate = emptyTachographCaCertificate
                val message = e.message!!
                if (message != "NO CARD DETECTED") {
                    if (message != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            // Posted once, after both certificate stages, so the status it sees is the CA
            // certificate stage's.
            this.activity.runOnUiThread(CardCertificateLogTask(this))

            var dataApplicationIdentification = emptyTachographApplicationIdentification

            try {
                dataApplicationIdentification = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Application_Identifier, 10, true)
                this.activity.status = "ok"
            } catch (e: Exception) {

                dataApplicationIdentification = emptyTachographApplicationIdentification
                val message = e.message!!
                if (message != "NO CARD DETECTED") {
                    if (message != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            // Parsing runs outside the inner try, so on the fallback path it works on the
            // placeholder's resultData. If that string is shorter than 24 characters, substring
            // throws and the run ends in InsertCardAgainTask.
            val endIndex = dataApplicationIdentification.resultData.length - 4
            this.activity.applicationIdentification =
                    DataParsing.ReadApplicationIdentification(BinaryReader(DataParsing.hexStringToByteArray(dataApplicationIdentification.resultData.substring(20, endIndex))))

            this.activity.runOnUiThread(ApplicationIdentifierLogTask(this))

            var dataIdentification = emptyTachographIdentification

            try {
                dataIdentification = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Identification, 143, true)
                this.activity.status = "ok"
            } catch (e: Exception) {

                dataIdentification = emptyTachographIdentification
                val message = e.message!!
                if (message != "NO CARD DETECTED") {
                    if (message != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            // Same trimming and out-of-try parsing as the application identification above.
            val endIndex2 = dataIdentification.resultData.length - 4
            this.activity.identification =
                    DataParsing.ReadIdentification(BinaryReader(Convert.hexStringToByteArray(dataIdentification.resultData.substring(20, endIndex2))))

            // Any failure in the birth date rewrite or the logging is swallowed, so neither can
            // stop the final task.
            try {
                val endIndex3 = dataIdentification.resultData.length - 4
                val identificationData = dataIdentification.resultData.substring(20, endIndex3)
                // Takes the last 12 hex characters of the trimmed data. The first eight are
                // reordered below and the last four are ignored; "198507230000" becomes
                // "23/07/1985".
                val birthDate = identificationData.substring(identificationData.length - 12)

                // Reorder the trailing digits into dd/MM/yyyy
                this.activity.identification!!.driverCardHolderIdentification.cardHolderBirthDate =
                        birthDate.substring(6, 8) + "/" + birthDate.substring(4, 6) + "/" + birthDate.substring(0, 4)

                // Record the reading step in the remote log
                if (SharedPreferencesUtils.isLoggingEnabled()) {
                    // At this point status holds the result of the identification read.
                    this.activity.log.readingCardSteps.add("TACHO Identification : " + this.activity.status)
                    // Writes the whole log object, with all steps collected so far, under the
                    // child keyed by uniqueId, replacing what was stored there before.
                    this.activity.databaseRef.child(this.activity.uniqueId).setValue(this.activity.log)
                }
            } catch (e: Exception) {
            }
            // Each argument is either the real read result or its empty placeholder, depending on
            // how its stage ended.
            this.activity.runOnUiThread(
                    IdentificationReadTask(
                            this,
                            dataCardICC,
                            icData,
                            tachographCardCertificate,
                            tachographCaCertificate,
                            dataApplicationIdentification,
                            dataIdentification
                    )
            )
        } catch (e: Exception) {
            // Catches the rethrown card-missing cases, the directory change failure and any
            // parsing or substring failure outside the inner tries.
            this.activity.runOnUiThread(InsertCardAgainTask(this))
        }
    }
}
