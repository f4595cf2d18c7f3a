/*
 * Checks the driver-card parsers against files from TestCard, keyed by file id, for both
 * generations. Each test wraps one file's bytes in a BinaryReader and hands it to the matching
 * DataParsing or DataParsingG2 reader. Some readers also get a record count taken from the
 * application identification. The asserted values are those the test card builders wrote.
 */
package fr.lorverio.qthdriver.cardlib

import fr.lorverio.qthdriver.testing.TestCard
import fr.lorverio.qthdriver.utils.cardlib.BinaryReader
import fr.lorverio.qthdriver.utils.cardlib.DataParsing
import fr.lorverio.qthdriver.utils.cardlib.DataParsingG2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CardParsingTest {
    private val g1 = TestCard.g1Files()
    /**
     * Defaults to the first-generation files; passing the g2 map reads the same ids from the
     * second-generation set.
     */
    private fun reader(id: String, files: Map<String, ByteArray> = g1) = BinaryReader(files.getValue(id))

    @Test
    fun readsApplicationIdentificationIdentificationAndDownloadTime() {
        val app = DataParsing.ReadApplicationIdentification(reader("0501")).driverCardApplicationIdentification
        assertEquals(listOf(12, 24, 13776, 200, 112),
            listOf(app.noOfEventsPerType, app.noOfFaultsPerType, app.activityStructureLength, app.noOfCardVehicleRecords, app.noOfCardPlaceRecords))

        val identification = DataParsing.ReadIdentification(reader("0520"))
        val number = identification.cardIdentification.cardNumber
        // The card number is rebuilt from its three parsed parts and compared with the whole
        // number.
        assertEquals(TestCard.CARD_NUMBER, number.driverIdentification + number.cardReplacementIndex + number.cardRenewalIndex)
        assertEquals("2025-01-14T00:00:00Z", identification.cardIdentification.cardExpiryDate)
        val holder = identification.driverCardHolderIdentification
        assertEquals(TestCard.SURNAME, holder.cardHolderName.holderSurname)
        assertEquals(TestCard.FIRST_NAME, holder.cardHolderName.holderFirstName)
        assertEquals("15/03/1980", holder.cardHolderBirthDate)

        assertEquals("2024-03-14T08:00:00Z", DataParsing.ReadCardDownload(reader("050E")).lastCardDownload)
    }

    @Test
    fun readsVehiclesUsed() {
        // 200 is the vehicle record count, the same noOfCardVehicleRecords read from the
        // application identification.
        val used = DataParsing.ReadCardVehiclesUsed(reader("0505"), 200)
        assertEquals(1, used.vehiclePointerNewestRecord)
        assertEquals(listOf("AB-123-CD", "EF-456-GH"), used.cardVehicleRecords.map { it.vehicleRegistration.vehicleRegistrationNumber })
        val second = used.cardVehicleRecords[1]
        assertEquals(listOf(98000, 98320, 17), listOf(second.vehicleOdometerBegin, second.vehicleOdometerEnd, second.vehicleRegistration.vehicleRegistrationNation))
        assertEquals("2024-03-12T06:00:00Z", second.vehicleFirstUse)
    }

    @Test
    fun readsDriverActivityRecordsAcrossTheBufferEnd() {
        // 13776 is the activity structure length from the application identification; the day
        // records are read as a ring buffer of that size.
        val activity = DataParsing.ReadDriverActivityData(reader("0504"), 13776).cardDriverActivity
        // Worked example: the first day at 13736 is 28 bytes long, the second day's previous
        // length, so the second day starts at 13764, 12 bytes before the end. Its 36 bytes wrap
        // round, which puts the newest day at 13764 + 36 − 13776 = 24.
        assertEquals(13736 to 24, activity.activityPointerOldestDayRecord to activity.activityPointerNewestRecord)
        val days = activity.activityDailyRecords
        assertEquals(listOf("2024-03-11T00:00:00Z", "2024-03-12T00:00:00Z", "2024-03-13T00:00:00Z"), days.map { it.activityRecordDate })
        assertEquals(listOf(0, 28, 36), days.map { it.activityPreviousRecordLength })
        // the middle day starts 12 bytes before the buffer's end
        val wrapped = days[1]
        assertEquals(listOf(2, 400, 12), listOf(wrapped.activityDailyPresenceCounter, wrapped.activityDayDistance, wrapped.activityChangeInfo.size))
        val last = wrapped.activityChangeInfo.last()
        assertEquals(listOf(3, 960, 0), listOf(last.activity, last.minutes, last.slot))
        assertEquals(true, last.cardInserted)
    }

    @Test
    fun readsG2ApplicationIdentificationAndGnssPlaces() {
        val g2 = TestCard.g2Files()
        val app = DataParsingG2.ReadApplicationIdentification(reader("0501", g2)).driverCardApplicationIdentification
        assertEquals(listOf(112, 336, 200), listOf(app.noOfCardPlaceRecords, app.noOfGNSSCDRecords, app.noOfCardVehicleUnitRecords))
        // The GNSS record count from the identification is passed as the number of records the
        // reader may hold.
        val places = DataParsingG2.ReadGnssPlaces(reader("0524", g2), app.noOfGNSSCDRecords)
        assertEquals(2, places.gnssAccumulatedDrivingRecords.size)
        val second = places.gnssAccumulatedDrivingRecords[1]
        assertEquals("2024-03-12T10:00:00Z", second.timeStamp)
        // Coordinates are compared as doubles within 1e-9; the negative longitude is kept as
        // parsed.
        assertEquals(45.75, second.latitude, 1e-9)
        assertEquals(-1.55, second.longitude, 1e-9)
        assertEquals(98200, second.vehicleOdometerValue)
    }

    @Test
    fun fileTooShortForItsStructureThrowsWithAMessage() {
        // Cut to 142 bytes, the identification file is shorter than the structure the reader
        // walks.
        val short = g1.getValue("0520").copyOf(142)
        val error = assertThrows(Exception::class.java) { DataParsing.ReadIdentification(BinaryReader(short)) }
        // the reader threads read the message of every failure
        assertNotNull(error.message)
    }
}
