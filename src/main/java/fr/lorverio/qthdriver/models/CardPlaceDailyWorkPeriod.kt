package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

/** EF Places: the index of the newest place record. */
data class CardPlaceDailyWorkPeriod(
    @SerializedName("placePointerNewestRecord")
    val placePointerNewestRecord: Int
)
