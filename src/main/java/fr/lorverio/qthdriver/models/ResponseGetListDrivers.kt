/*
 * Paged response of Item entries, with Gson matching JSON keys to property names; any field and
 * any list entry may be null.
 */
package fr.lorverio.qthdriver.models

data class ResponseGetListDrivers(
    val pageIndex: Long?=null,
    val pageSize: Long?=null,
    val totalCount: Long?=null,
    val totalPages: Long?=null,
    val indexFrom: Long?=null,
    val items: List<Item?>?=null,
    val hasPreviousPage: Boolean?=null,
    val hasNextPage: Boolean?=null
)
