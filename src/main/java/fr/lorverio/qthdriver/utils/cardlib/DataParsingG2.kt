package fr.lorverio.qthdriver.utils.cardlib

import fr.lorverio.qthdriver.models.ApplicationIdentification
import fr.lorverio.qthdriver.models.DriverCardApplicationIdentification
import kotlin.math.abs

/**
 * Decodes the files of the second-generation application of a driver card (Annex 1C) that differ
 * from the first generation's.
 */
object DataParsingG2 {

    fun ReadApplicationIdentification(reader: BinaryReader) = ApplicationIdentification(
        DriverCardApplicationIdentification(
            reader.readUInt8(), reader.readHex(2), reader.readUInt8(), reader.readUInt8(),
            reader.readUInt16(), reader.readUInt16(), reader.readUInt16(),
            reader.readUInt16(), reader.readUInt16(), reader.readUInt16()
        )
    )

    /** The newest record pointer and the GNSS accumulated driving records; empty slots left out. */
    fun ReadGnssPlaces(reader: BinaryReader, noOfGNSSCDRecords: Int): GnssPlaces {
        val pointer = reader.readUInt16()
        val records = ArrayList<GnssAccumulatedDrivingRecord>()
        repeat(noOfGNSSCDRecords) {
            val time = reader.readUInt32()
            val record = GnssAccumulatedDrivingRecord(
                BinaryReader.timeReal(time), reader.readTimeReal(), reader.readUInt8(),
                degrees(reader.readInt24()), degrees(reader.readInt24()), reader.readUInt24()
            )
            if (time != 0L) records.add(record)
        }
        return GnssPlaces(pointer, records)
    }

    /** GeoCoordinates are ±DDMM.M times ten (e.g. 48°51.4' is 48514): decimal degrees. */
    private fun degrees(value: Int): Double {
        val degrees = abs(value) / 1000 + (abs(value) % 1000) / 600.0
        return if (value < 0) -degrees else degrees
    }
}
