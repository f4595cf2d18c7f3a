/*
 * Gson fills this class from a price JSON object. SerializedName maps the snake_case keys to
 * camelCase properties, and maps object, a Kotlin keyword, to datumObject.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

/**
 * Properties typed Any take whatever JSON value appears there, which Gson turns into maps, lists,
 * strings, doubles or booleans. Every property defaults to null, so a missing key leaves it null.
 */
data class Price (

	val id : String? = null,
	@SerializedName("object") val datumObject : String? = null,
	val active : Boolean? = null,
	@SerializedName("billing_scheme") val billingScheme : String? = null,
	val created : Long? = null,
	val currency : String? = null,
	val livemode : Boolean? = null,
	@SerializedName("lookup_key") val lookupKey : Any? = null,
	val metadata : Metadata? = null,
	val nickname : Any? = null,
	val product : String? = null,
	val recurring : Recurring? = null,
	@SerializedName("tiers_mode") val tiersMode : Any? = null,
	@SerializedName("transform_quantity") val transformQuantity : Any? = null,
	val type : String? = null,
	@SerializedName("unit_amount") val unitAmount : Long? = null,
	@SerializedName("unit_amount_decimal") val unitAmountDecimal : String? = null
)
