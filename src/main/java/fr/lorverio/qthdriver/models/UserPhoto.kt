package fr.lorverio.qthdriver.models

/** The driver's photo on the user server. */
data class UserPhoto(
    var id: String? = null,
    var url: String? = null
)
