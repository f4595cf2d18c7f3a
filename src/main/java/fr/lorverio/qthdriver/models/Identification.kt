/*
 * Nests the card part and holder part of EF Identification, and HolderName keeps surname and first
 * names apart. cardHolderBirthDate is the only var, so it can be replaced after construction.
 */
package fr.lorverio.qthdriver.models

/** EF Identification of a driver card. */
data class Identification(
    val cardIdentification: CardIdentification,
    val driverCardHolderIdentification: DriverCardHolderIdentification
)

/** The holder part of EF Identification; the birth date as "dd/MM/yyyy". */
data class DriverCardHolderIdentification(
    val cardHolderName: HolderName,
    var cardHolderBirthDate: String,
    val cardHolderPreferredLanguage: String
)

data class HolderName(val holderSurname: String, val holderFirstName: String)
