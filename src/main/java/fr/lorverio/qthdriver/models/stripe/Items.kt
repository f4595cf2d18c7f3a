/*
 * Holds one Gson-parsed page of Datum entries, with the JSON key object renamed because object is
 * a Kotlin keyword.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class Items (

	@SerializedName("object") val itemsObject : String? = null,
	val data : List<Datum>? = null,
	@SerializedName("has_more") val hasMore : Boolean? = null,
	val url : String? = null
)
