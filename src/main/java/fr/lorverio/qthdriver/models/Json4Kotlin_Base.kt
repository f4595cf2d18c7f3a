package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

/** The card data file served as strada.json (Webservices.getCard). */
data class Json4Kotlin_Base(
    @SerializedName("places")
    val places: Places? = null,
    @SerializedName("specificConditions")
    val specificConditions: SpecificConditions? = null
)
