/*
 * Holds a driver's profile as one flat, Gson-mapped object whose JSON keys come from the property
 * names, except where @SerializedName fixes the key, for example driverCity maps to "DriverCity".
 */
package fr.lorverio.qthdriver.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var defaulting to null, so a caller can fill in any subset. With
 * Gson's default settings, null fields are left out when serializing, so setting only id = "a1"
 * and odometer = 120000 gives {"id":"a1","odometer":120000}. The Any-typed fields take whatever
 * Gson parses, for example a map for a JSON object or a Double for a number. Renaming an
 * unannotated property changes its JSON key.
 */
data class RequestUpdateProfileDriver(
    @SerializedName("id")
    var id: String? = null,
    var userName: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var authenticationMethod: Any? = null,
    var lastConnectionDate: Any? = null,
    var active: Boolean? = null,
    var authentificationStatus: String? = null,
    var accountValidityStartDate: String? = null,
    var endDateValidityAccount: Any? = null,
    var createdDate: String? = null,
    var accessStartDate: Any? = null,
    var numberOfSimultaneousSessions: Long? = null,
    var numberOfCallsPerMinute: Any? = null,
    var limitationPacketsPerMinutes: Any? = null,
    var userTypeLabel: String? = null,
    @SerializedName("userTypeId")
    var userTypeID: String? = null,
    @SerializedName("companyIds")
    var companyIDS: List<String>? = null,
    var companies: List<String>? = null,
    var roles: List<String>? = null,
    var roleCodes: Any? = null,
    @SerializedName("roleIds")
    var roleIDS: Any? = null,
    var languageLabel: String? = null,
    @SerializedName("languageId")
    var languageID: String? = null,
    var listFunctionalitiesByRolesAndUser: Any? = null,
    @SerializedName("statusId")
    var statusID: String? = null,
    @SerializedName("auth0Id")
    var auth0ID: Any? = null,
    var canConnect: Any? = null,
    var address1: Any? = null,
    var address2: Any? = null,
    var city: Any? = null,
    var country: Any? = null,
    var zipCode: Any? = null,
    @SerializedName("driverId")
    var driverID: Any? = null,
    @SerializedName("ZelloName")
    var zelloName: String? = null,
    @SerializedName("DriverCity")
    var driverCity: String? = null,
    @SerializedName("DriverZipCode")
    var driverZipCode: String? = null,
    var formation: String? = null,
    var licenceType: String? = null,
    var odometer: Long? = null,
    var truckModel: String? = null,
    var birthdayDate: String? = null,
    var userPhoto: UserPhoto? = null,
    var photoId: String? = null
)
