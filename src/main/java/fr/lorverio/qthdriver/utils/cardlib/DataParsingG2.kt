/*
 * Reads the second-generation layouts of the application identification and GNSS places files with
 * the same BinaryReader conventions. Here too, the order of the arguments is the order of the
 * bytes.
 */
package fr.lorverio.qthdriver.utils.cardlib

import fr.lorverio.qthdriver.models.ApplicationIdentification
import fr.lorverio.qthdriver.models.DriverCardApplicationIdentification
import kotlin.math.abs

/**
 * Decodes the files of the second-generation application of a driver card (Annex 1C) that differ
 * from the first generation's.
 */
object DataParsingG2 {

    /**
     * The record counts after the card type and structure version (3 bytes); the count of specific
     * condition records, before the vehicle units', is passed over.
     */
    fun ReadApplicationIdentification(reader: BinaryReader): ApplicationIdentification {
        // Reads 17 bytes in all: 3 skipped, two 1-byte counts, then six 2-byte fields. The fifth
        // of these is read and dropped. Here vehicles and places are both 2 bytes wide.
        reader.readBytes(3)
        val events = reader.readUInt8()
        val faults = reader.readUInt8()
        val activityLength = reader.readUInt16()
        val vehicles = reader.readUInt16()
        val places = reader.readUInt16()
        val gnss = reader.readUInt16()
        reader.readUInt16()
        return ApplicationIdentification(
            DriverCardApplicationIdentification(events, faults, activityLength, vehicles, places, gnss, reader.readUInt16())
        )
    }

    /**
     * The GNSS accumulated driving records, after the newest record pointer (2 bytes); empty slots
     * left out. A record: time stamp (4 bytes), GNSS time stamp and accuracy (5), place, odometer.
     */
    fun ReadGnssPlaces(reader: BinaryReader, noOfGNSSCDRecords: Int): GnssPlaces {
        // Each record is 18 bytes (4 + 5 + 3 + 3 + 3). The record is built before the time check,
        // so empty slots are read in full and the next slot stays aligned.
        reader.readUInt16()
        val records = ArrayList<GnssAccumulatedDrivingRecord>()
        repeat(noOfGNSSCDRecords) {
            val time = reader.readUInt32()
            reader.readBytes(5)
            val record = GnssAccumulatedDrivingRecord(
                BinaryReader.timeReal(time), degrees(reader.readInt24()), degrees(reader.readInt24()), reader.readUInt24()
            )
            if (time != 0L) records.add(record)
        }
        return GnssPlaces(records)
    }

    /** GeoCoordinates are ±DDMM.M times ten (e.g. 48°51.4' is 48514): decimal degrees. */
    private fun degrees(value: Int): Double {
        // Integer division splits off the degrees, and the remainder is tenths of minutes, divided
        // by 600. -2215 gives 2 + 215/600 ≈ 2.3583, which is then negated to -2.3583.
        val degrees = abs(value) / 1000 + (abs(value) % 1000) / 600.0
        return if (value < 0) -degrees else degrees
    }
}
