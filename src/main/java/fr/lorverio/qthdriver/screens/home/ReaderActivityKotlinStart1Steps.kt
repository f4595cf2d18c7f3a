package fr.lorverio.qthdriver.screens.home

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

/**
 * A step of ReaderActivityKotlinStart1 with no work of its own: it records the status of the file
 * just read in the log when logging is on, then moves the bar to [progress]. Exceptions are
 * dropped, like in the other steps.
 */
open class ReaderLogStep(
    private val outer: ReaderActivityKotlinStart1,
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

class StartRun1(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHO Card Download", 33f)
class StartRun2(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHO Driving Licence Info", 37f)
class StartRun3(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHO Events Data", 41f)
class StartRun10(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHO Current Usage", 76f)
class StartRun11(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHO Control Activity Data", 80f)
class StartRun12(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHO Specific Conditions", 84f)
class StartRun13(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 ICC", 85f)
class StartRun14(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 IC", 85f)
class StartRun15(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Application Identifier", 86f)
class StartRun16(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Card MA Certificate", 86f)
class StartRun17(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Card Sign Certificate", 87f)
class StartRun18(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 CA Certificate", 87f)
class StartRun19(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Link Certificate", 88f)
class StartRun20(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Identification", 88f)
class StartRun21(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Card Download", 89f)
class StartRun22(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Driving Licence Info", 90f)
class StartRun23(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Events Data", 91f)
class StartRun24(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Faults Data", 92f)
class StartRun25(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Driver Activity Data", 93f)
class StartRun26(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Vehicles Used", 94f)
class StartRun27(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Specific Conditions", 95f)
class StartRun28(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Vehicle Units Used", 95f)
class StartRun29(outer: ReaderActivityKotlinStart1) : ReaderLogStep(outer, "TACHOG2 Places", 96f)
