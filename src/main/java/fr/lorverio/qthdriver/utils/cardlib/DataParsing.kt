/*
 * Reads each card file field by field from a BinaryReader. Only the fields the models need are
 * kept, and the rest are read past so the byte count stays right. Kotlin evaluates constructor
 * arguments left to right, so the order of the read calls inside each constructor is the file's
 * field order and must not be rearranged. Files whose size depends on the card take a record count
 * or buffer length as a parameter.
 */
package fr.lorverio.qthdriver.utils.cardlib

import fr.lorverio.qthdriver.models.ActivityChangeInfo
import fr.lorverio.qthdriver.models.ApplicationIdentification
import fr.lorverio.qthdriver.models.CardActivityDailyRecord
import fr.lorverio.qthdriver.models.CardDownload
import fr.lorverio.qthdriver.models.CardDriverActivity
import fr.lorverio.qthdriver.models.CardIdentification
import fr.lorverio.qthdriver.models.CardNumber
import fr.lorverio.qthdriver.models.CardVehicleRecord
import fr.lorverio.qthdriver.models.CardVehiclesUsed
import fr.lorverio.qthdriver.models.DriverCardApplicationIdentification
import fr.lorverio.qthdriver.models.DriverCardHolderIdentification
import fr.lorverio.qthdriver.models.HolderName
import fr.lorverio.qthdriver.models.Identification
import fr.lorverio.qthdriver.utils.Convert

/**
 * Decodes the files of a first-generation driver card (tachograph card, Regulation 3821/85 Annex 1B),
 * each given as its bytes. A file too short for its structure throws.
 */
object DataParsing {

    /** Events_Data holds one block of records per event type. */
    private const val EVENT_TYPES = 6

    fun hexStringToByteArray(hex: String): ByteArray = Convert.hexStringToByteArray(hex)

    /** EF ICC (25 bytes), of which nothing is kept. */
    fun ReadCardIccIdentification(reader: BinaryReader) {
        reader.readBytes(25)
    }

    /** EF IC (8 bytes), of which nothing is kept. */
    fun ReadIc(reader: BinaryReader) {
        reader.readBytes(8)
    }

    /** The record counts after the card type and structure version (3 bytes). */
    fun ReadApplicationIdentification(reader: BinaryReader): ApplicationIdentification {
        // Skips 3 bytes, then reads 1, 1, 2, 2 and 1 byte in that order: 10 bytes in all.
        reader.readBytes(3)
        return ApplicationIdentification(
            DriverCardApplicationIdentification(
                reader.readUInt8(), reader.readUInt8(), reader.readUInt16(), reader.readUInt16(), reader.readUInt8()
            )
        )
    }

    fun ReadIdentification(reader: BinaryReader): Identification {
        // This part takes 65 bytes: 1 byte, the three card number strings (14 + 1 + 1), a 36-byte
        // name and three 4-byte TimeReals.
        val card = CardIdentification(
            reader.readUInt8(),
            CardNumber(reader.readString(14), reader.readString(1), reader.readString(1)),
            reader.readName(), reader.readTimeReal(), reader.readTimeReal(), reader.readTimeReal()
        )
        // The holder part follows: two names (72 bytes), a Datef (4) and a 2-byte string. That is
        // 78 bytes, and 143 together with the card part.
        val holder = DriverCardHolderIdentification(
            HolderName(reader.readName(), reader.readName()), reader.readDatef(), reader.readString(2)
        )
        return Identification(card, holder)
    }

    fun ReadCardDownload(reader: BinaryReader) = CardDownload(reader.readTimeReal())

    /** The issuing authority, then the issuing nation and licence number (17 bytes). */
    fun ReadDrivingLicenceInfo(reader: BinaryReader) =
        CardDrivingLicenceInformation(reader.readName()).also { reader.readBytes(17) }

    /**
     * Counts the event records of every type that have a begin time. A record: type (1 byte), begin
     * time (4), end time and vehicle registration (19).
     */
    fun ReadEventsData(reader: BinaryReader, noOfEventsPerType: Int): EventsData {
        // Each record is 24 bytes, and every record is read whether it is filled or not: 12 per
        // type gives 72 records and 1728 bytes. A record is counted when its 4-byte begin time is
        // non-zero.
        var recorded = 0
        repeat(EVENT_TYPES * noOfEventsPerType) {
            reader.readUInt8()
            if (reader.readUInt32() != 0L) recorded++
            reader.readBytes(19)
        }
        return EventsData(recorded)
    }

    /**
     * The activity data: the oldest and newest record pointers, then the cyclic buffer of
     * [activityStructureLength] bytes. Daily records are walked from the oldest to the newest; a
     * record may wrap round the end of the buffer.
     */
    fun ReadDriverActivityData(reader: BinaryReader, activityStructureLength: Int): DriverActivityData {
        val oldest = reader.readUInt16()
        val newest = reader.readUInt16()
        val buffer = reader.readBytes(activityStructureLength)
        if (oldest >= activityStructureLength || newest >= activityStructureLength)
            throw IllegalStateException("Activity pointers $oldest/$newest outside the buffer")
        val records = ArrayList<CardActivityDailyRecord>()
        var position = oldest
        var walked = 0
        while (true) {
            // Bytes 2–3 of a record hold its own length. They are read modulo the buffer length,
            // so a header split at the end of the buffer wraps to the start.
            val length = ((buffer[(position + 2) % activityStructureLength].toInt() and 0xFF) shl 8) or
                    (buffer[(position + 3) % activityStructureLength].toInt() and 0xFF)
            walked += length
            // A record under 12 bytes cannot hold its fixed header. A running total above the
            // buffer length means the walk passed the whole buffer without meeting newest. Both
            // cases throw, which also keeps the loop from running forever.
            if (length < 12 || walked > activityStructureLength)
                throw IllegalStateException("Bad activity record length $length at $position")
            // Copies the record into its own reader, wrapping at the end of the buffer. With a
            // 100-byte buffer, a 20-byte record at 90 takes bytes 90–99 and then 0–9, and the next
            // record starts at (90 + 20) % 100 = 10.
            val record = BinaryReader(ByteArray(length) { buffer[(position + it) % activityStructureLength] })
            // The 12-byte header is 2 + 2 + 4 + 2 + 2. One 2-byte entry follows per remaining
            // pair, so length 20 gives 4, and an odd leftover byte is not read. changeInfo splits
            // 0x19E0 into 0, 0, true, 3 and 480.
            records.add(
                CardActivityDailyRecord(
                    record.readUInt16(), record.readUInt16(), record.readTimeReal(), record.readBcd(2),
                    record.readUInt16(), List((length - 12) / 2) { changeInfo(record.readUInt16()) }
                )
            )
            // The newest record is added before this check, so the walk includes it; oldest equal
            // to newest gives exactly one record.
            if (position == newest) break
            position = (position + length) % activityStructureLength
        }
        return DriverActivityData(CardDriverActivity(oldest, newest, records))
    }

    /** The vehicle records in card order; unused slots (no first use) are left out. */
    fun ReadCardVehiclesUsed(reader: BinaryReader, noOfCardVehicleRecords: Int): CardVehiclesUsed {
        val pointer = reader.readUInt16()
        val records = ArrayList<CardVehicleRecord>()
        repeat(noOfCardVehicleRecords) {
            // Each slot is 31 bytes: 3 + 3 + 4 + 4, then 15 for the registration and 2 for the BCD
            // counter. Every field is read even for empty slots, so the next slot stays aligned.
            val odometerBegin = reader.readUInt24()
            val odometerEnd = reader.readUInt24()
            val firstUse = reader.readUInt32()
            val lastUse = reader.readUInt32()
            val vehicle = reader.readVehicleRegistration()
            val counter = reader.readBcd(2)
            if (firstUse != 0L) records.add(
                CardVehicleRecord(odometerBegin, odometerEnd, BinaryReader.timeReal(firstUse), BinaryReader.timeReal(lastUse), vehicle, counter)
            )
        }
        return CardVehiclesUsed(pointer, records)
    }

    /** The session's open time, then its vehicle registration (15 bytes). */
    fun ReadCurrentUsage(reader: BinaryReader) = CardCurrentUse(reader.readTimeReal()).also { reader.readBytes(15) }

    /** The control type, then its time, card, vehicle and download period (45 bytes). */
    fun ReadControlActivityData(reader: BinaryReader) =
        CardControlActivityDataRecord(reader.readUInt8()).also { reader.readBytes(45) }

    /** ActivityChangeInfo, bits scpaattttttttttt. */
    private fun changeInfo(value: Int) = ActivityChangeInfo(
        value shr 15, (value shr 14) and 1, (value shr 13) and 1 == 0, (value shr 11) and 3, value and 0x7FF
    )
}
