package fr.lorverio.qthdriver.models

/**
 * The signed-in user. name is "surname;first names" (from the card), date the birth date;
 * cardNumber stays empty until a card is read.
 */
data class User(
    val id: String,
    var email: String,
    var phone: String,
    var cardNumber: String = "",
    var name: String = "",
    var date: String = ""
)
