/*
 * Carries a user's account, contact and role data as one Gson-mapped object; three ID properties
 * use @SerializedName so their JSON keys end in "Id" rather than "ID".
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

/**
 * The two start dates default to "" rather than null, and universeCode defaults to "DRIVER" unless
 * overwritten.
 */
data class BodyInscription(
    var accessStartDate: String? = "",
    var accountValidityStartDate: String? = "",
    var address1: String? = null,
    var address2: String? = null,
    var city: String? = null,
    var country: String? = null,
    @SerializedName("customerId") var customerID: String? = null,
    var email: String? = null,
    var endDateValidityAccount: Any? = null,
    var firstName: String? = null,
    @SerializedName("languageId") var languageID: String? = null,
    var lastName: String? = null,
    var limitationPacketsPerMinutes: Any? = null,
    var numberOfCallsPerMinute: Any? = null,
    var numberOfSimultaneousSessions: Long? = null,
    var phone: String? = null,
    var statusCode: String? = null,
    var userRoles: List<String>? = null,
    var userCustomers: List<String>? = null,
    @SerializedName("userTypeId") var userTypeID: String? = null,
    var zipCode: String? = null,
    var universeCode : String = "DRIVER"
)
