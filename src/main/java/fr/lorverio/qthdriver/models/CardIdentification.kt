package fr.lorverio.qthdriver.models

/** The card part of EF Identification. Dates are UTC, "yyyy-MM-ddTHH:mm:ssZ". */
data class CardIdentification(
    val cardIssuingMemberState: Int,
    val cardNumber: CardNumber,
    val cardIssuingAuthorityName: String,
    val cardIssueDate: String,
    val cardValidityBegin: String,
    val cardExpiryDate: String
)

/** A driver card number: 14-character driver identification, replacement and renewal indexes. */
data class CardNumber(
    val driverIdentification: String,
    val cardReplacementIndex: String,
    val cardRenewalIndex: String
)
