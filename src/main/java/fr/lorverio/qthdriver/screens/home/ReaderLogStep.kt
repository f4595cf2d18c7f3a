package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

/**
 * A step of ReaderActivityKotlinStartThread with no work of its own: it records the status of the file
 * just read in the log when logging is on, then moves the bar to [progress]. Exceptions are
 * dropped, like in the other steps.
 */
open class ReaderLogStep(
    private val outer: ReaderActivityKotlinStartThread,
    private val label: String,
    private val progress: Float
) : Runnable {
    override fun run() {
        try {
            if (SharedPreferencesUtils.isLoggingEnabled()) {
                outer.activity.log.readingCardSteps.add(label + " : " + outer.activity.status)
                outer.activity.databaseRef
                    .child(outer.activity.uniqueId)
                    .setValue(outer.activity.log)
            }
            outer.activity.progressBar!!.setProgress(progress, false)
        } catch (e: Exception) {
        }
    }
}

class CardDownloadLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHO Card Download", 33f)
class DrivingLicenceLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHO Driving Licence Info", 37f)
class EventsLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHO Events Data", 41f)
class CurrentUsageLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHO Current Usage", 76f)
class ControlActivityLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHO Control Activity Data", 80f)
class SpecificConditionsLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHO Specific Conditions", 84f)
class G2IccLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 ICC", 85f)
class G2IcLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 IC", 85f)
class G2ApplicationIdentifierLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Application Identifier", 86f)
class G2CardMaCertificateLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Card MA Certificate", 86f)
class G2CardSignCertificateLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Card Sign Certificate", 87f)
class G2CaCertificateLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 CA Certificate", 87f)
class G2LinkCertificateLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Link Certificate", 88f)
class G2IdentificationLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Identification", 88f)
class G2CardDownloadLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Card Download", 89f)
class G2DrivingLicenceLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Driving Licence Info", 90f)
class G2EventsLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Events Data", 91f)
class G2FaultsLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Faults Data", 92f)
class G2DriverActivityLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Driver Activity Data", 93f)
class G2VehiclesUsedLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Vehicles Used", 94f)
class G2SpecificConditionsLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Specific Conditions", 95f)
class G2VehicleUnitsLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Vehicle Units Used", 95f)
class G2PlacesLogStep(outer: ReaderActivityKotlinStartThread) : ReaderLogStep(outer, "TACHOG2 Places", 96f)
