/*
 * Wraps one page of a customer list; hasMore is read from has_more and signals that further pages
 * exist.
 */
package fr.lorverio.qthdriver.models.stripe

import com.google.gson.annotations.SerializedName

data class ResponseGetCustomers(
    @SerializedName("object")
    val respenseGetCustomersObject: String? = null,
    val data: List<Customer>? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null,
    val url: String? = null
)
