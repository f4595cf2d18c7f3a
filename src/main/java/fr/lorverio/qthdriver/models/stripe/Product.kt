/*
 * Describes a product as Gson decodes it from JSON; every field is nullable and defaults to null,
 * so keys missing from the JSON stay null.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

/**
 * Fields typed Any? keep whatever value Gson builds for that key.
 */
data class Product(
    val id: String? = null,
    @SerializedName("object")
    val productObject: String? = null,
    val active: Boolean? = null,
    val attributes: Any? = null,
    val created: Long? = null,
    val description: Any? = null,
    val images: Any? = null,
    val livemode: Boolean? = null,
    val metadata: Metadata? = null,
    val name: String? = null,
    @SerializedName("statement_descriptor")
    val statementDescriptor: Any? = null,
    @SerializedName("unit_label")
    val unitLabel: Any? = null,
    val updated: Long? = null
)
