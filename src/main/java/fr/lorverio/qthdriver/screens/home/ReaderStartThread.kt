package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.models.DataCard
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

    override fun run() {
        try {
            var dataCardICC: DataCard
            var icData: DataCard
            var resultData: String
            var data: String
            var data2: String
            var tachographCA: DataCard
            var tachographCC: DataCard
            var dataBinary: ByteArray
            var tachoData: String
            var tachoData2: String
            var tachoData3: String
            var dataBinary2: ByteArray
            var dataBinary3: ByteArray
            var str: String

            dataCardICC = emptyICCDataCard

            try {
                dataCardICC = this.activity.ReadFile(ReaderActivityKotlin.FILE_ICC, 25, false)
                resultData = dataCardICC.resultData
                val endIndex = dataCardICC.resultData.length - 4

                // Drops the first 20 and the last 4 hex characters of the response. For example, a
                // 30-character response leaves 6 characters, which is 3 bytes. A response shorter
                // than 24 characters throws here, and the catch below handles it.
                data = resultData.substring(20, endIndex)
                dataBinary3 = Convert.hexStringToByteArray(data)
                val binaryReader3 = BinaryReader(dataBinary3)
                DataParsing.ReadCardIccIdentification(binaryReader3)

                // Status is overwritten by every step, so it only reflects the most recent read.
                this.activity.status = "ok"
            }
            catch (e: Exception) {
                var message: String
                dataCardICC = emptyICCDataCard
                // A failure with a null message throws from this line and goes straight to the
                // outer handler.
                message = e.message!!

                // "NO CARD DETECTED" and the GetString message abort the whole run. Any other
                // failure sets status to "empty" and keeps the empty placeholder, so reading
                // continues.
                if (message != "NO CARD DETECTED") {
                    message = e.message!!
                    if (message != "holder3.GetString() must not be null") {
                        this.activity.status = "empty"
                    } else {
                        throw Exception()
                    }
                } else {
                    throw Exception()
                }
            }

            this.activity.runOnUiThread(ReadingStartedTask(this))

            icData = emptyICDataCard

            try {
                icData = this.activity.ReadFile(ReaderActivityKotlin.FILE_IC, 8, false)
                resultData = icData.resultData
                val endIndex = icData.resultData.length - 4
                data2 = resultData.substring(20, endIndex)
                val dataBinary4 = Convert.hexStringToByteArray(data2)
                val binaryReader4 = BinaryReader(dataBinary4)
                DataParsing.ReadIc(binaryReader4)

                this.activity.status = "ok"
            } catch (e2: Exception) {

                icData = emptyICDataCard
                val message3 = e2.message!!
                if (message3 != "NO CARD DETECTED") {
                    val message404 = e2.message!!
                    if (message404 != "holder3.GetString() must not be null") {
                        this.activity.status = "empty"

                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            this.activity.runOnUiThread(IcLogTask(this))
            // The tachograph files below are read only after this directory change, so it must
            // stay between the IC read and the certificate reads.
            this.activity.ChangeDirectoryTACHO()
            this.activity.runOnUiThread(ReadingStateTask(this))

            tachographCA = emptyTachographCardCertificate


            try {
                tachographCA = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Card_Certificate, 194, false)

                this.activity.status = "ok"
            } catch (e3: Exception) {

                tachographCA = emptyTachographCardCertificate
                val message5 = e3.message!!
                if (message5 != "NO CARD DETECTED") {
                    val message6 = e3.message!!
                    if (message6 != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            tachographCC = emptyTachographCaCertificate


            try {
                tachographCC = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_CA_Certificate, 194, false)

                this.activity.status = "ok"
            } catch (e4: Exception) {

                tachographCC = emptyTachographCaCertificate
                val message7 = e4.message!!
                if (message7 != "NO CARD DETECTED") {
                    val message8 = e4.message!!
                    if (message8 != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            this.activity.runOnUiThread(CardCertificateLogTask(this))

            var dataCard = emptyTachographApplicationIdentification

            try {
                dataCard = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Application_Identifier, 10, true)
                this.activity.status = "ok"
            } catch (e5: Exception) {

                dataCard = emptyTachographApplicationIdentification
                val message9 = e5.message!!
                if (message9 != "NO CARD DETECTED") {
                    val message10 = e5.message!!
                    if (message10 != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            // This parsing has no catch of its own. If a failed read leaves the placeholder and
            // its data does not parse, the run ends through the outer handler.
            tachoData = dataCard.resultData
            val endIndex = dataCard.resultData.length - 4
            tachoData2 = tachoData.substring(20, endIndex)
            dataBinary2 = DataParsing.hexStringToByteArrayy(tachoData2)
            val binaryReader2 = BinaryReader(dataBinary2)
            this.activity.applicationIdentification =
                    DataParsing.ReadApplicationIdentification(binaryReader2)

            this.activity.runOnUiThread(ApplicationIdentifierLogTask(this))

            var dataCard2 = emptyTachographIdentification

            try {
                dataCard2 = this.activity.ReadFile(ReaderActivityKotlin.FILE_TACHO_Identification, 143, true)
                this.activity.status = "ok"
            } catch (e6: Exception) {

                dataCard2 = emptyTachographIdentification
                val message11 = e6.message!!
                if (message11 != "NO CARD DETECTED") {
                    val message12 = e6.message!!
                    if (message12 != "holder3.GetString() must not be null") {

                        this.activity.status = "empty"
                    } else {

                        throw Exception()
                    }
                } else {

                    throw Exception()
                }
            }

            tachoData3 = dataCard2.resultData
            val endIndex2 = dataCard2.resultData.length - 4
            str = tachoData3.substring(20, endIndex2)
            dataBinary = Convert.hexStringToByteArray(str)
            this.activity.identification =
                    DataParsing.ReadIdentification(BinaryReader(dataBinary))

            try {
                val resultData2 = dataCard2.resultData
                val endIndex3 = dataCard2.resultData.length - 4
                val identificationData = resultData2.substring(20, endIndex3)
                // The birth date is taken from the last 12 hex characters of the identification
                // data.
                val birthDate = identificationData.substring(identificationData.length - 12)

                val identification = this.activity.identification

                // Reorder the trailing digits into dd/MM/yyyy
                identification!!.driverCardHolderIdentification.cardHolderBirthDate =
                        birthDate.substring(6, 8) + "/" + birthDate.substring(4, 6) + "/" + birthDate.substring(0, 4)

                // Record the reading step in the remote log
                if (SharedPreferencesUtils.isLoggingEnabled()) {
                    // Records the status of the identification read, which is the last step run
                    // before this line.
                    this.activity.log.readingCardSteps.add("TACHO Identification : " + this.activity.status)
                    this.activity.databaseRef.child(this.activity.uniqueId).setValue(this.activity.log)
                }
            } catch (e7: Exception) {
            }
            // Passes every result on, with the empty placeholder for each read that failed with an
            // ordinary error.
            this.activity.runOnUiThread(
                    IdentificationReadTask(
                            this,
                            dataCardICC,
                            icData,
                            tachographCA,
                            tachographCC,
                            dataCard,
                            dataCard2
                    )
            )
        } catch (e: Exception) {
            this.activity.runOnUiThread(InsertCardAgainTask(this))
        }
    }
}
