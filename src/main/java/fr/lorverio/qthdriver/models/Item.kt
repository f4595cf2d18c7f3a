package fr.lorverio.qthdriver.models

/** A driver as the user server answers it (GetByEmail, GetByPhone, the driver list). */
data class Item(
    var id: String? = null,
    var email: String? = null
)
