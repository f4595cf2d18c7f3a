package fr.lorverio.qthdriver.models

/**
 * EF Driver_Activity_Data: the pointers of the cyclic buffer and its daily records, oldest first.
 * cardId is the card's driver identification, set before the activity is stored.
 */
data class CardDriverActivity(
    val activityPointerOldestDayRecord: Int = 0,
    val activityPointerNewestRecord: Int = 0,
    val activityDailyRecords: List<CardActivityDailyRecord> = emptyList(),
    var cardId: String? = null
)

/** One day: its date (UTC midnight, "yyyy-MM-ddTHH:mm:ssZ"), distance in km and activity changes. */
data class CardActivityDailyRecord(
    val activityPreviousRecordLength: Int,
    val activityRecordLength: Int,
    val activityRecordDate: String,
    val activityDailyPresenceCounter: Int,
    val activityDayDistance: Int,
    val activityChangeInfo: List<ActivityChangeInfo>
)

/**
 * An activity change: slot (0 driver, 1 co-driver), drivingStatus (0 single, 1 crew), whether the
 * card was inserted, activity (0 break/rest, 1 availability, 2 work, 3 driving) and its start in
 * minutes after 00:00 UTC.
 */
data class ActivityChangeInfo(
    val slot: Int,
    val drivingStatus: Int,
    val cardInserted: Boolean,
    val activity: Int,
    val minutes: Int
)
