package fr.lorverio.qthdriver.models

/** A sign-in on this phone: who (the driver's id, or the email) and when (epoch milliseconds). */
data class LoginHistory(
    val userId: String?,
    val time: Long
)
