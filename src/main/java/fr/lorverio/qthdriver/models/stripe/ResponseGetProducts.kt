/*
 * Gson fills this holder from one page of a product list response, keeping nulls for absent keys.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class ResponseGetProducts(
    @SerializedName("object")
    val responseGetProductsObject: String? = null,
    val url: String? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null,
    val data: List<Product>? = null
)
