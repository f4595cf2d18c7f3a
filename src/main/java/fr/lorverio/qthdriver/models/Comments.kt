package fr.lorverio.qthdriver.models

/** A comment written by the user, with its date and the user's email. */
data class Comments(
    val commID: String,
    val date: String,
    val comment: String,
    val emailUser: String
)
