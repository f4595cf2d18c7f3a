/*
 * Groups one product's fields with its prices; property names must match the JSON keys directly.
 */
package fr.lorverio.qthdriver.models.stripe

data class ResponseGetProductsAndPrice(
    val id: String? = null,
    val name: String? = null,
    val active: Boolean? = null,
    val description: String? = null,
    val prices: List<Price_>? = null
)
