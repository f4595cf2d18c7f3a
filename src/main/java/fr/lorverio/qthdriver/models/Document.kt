package fr.lorverio.qthdriver.models

/**
 * A driver's document: its name, due date, reminder switch and days, up to three file paths
 * ("" = empty slot) and its owner's email.
 */
data class Document(
    val docId: String,
    val docName: String,
    val docEcheance: String,
    val notification: Boolean,
    val currentJourNotfication: Int,
    val file: String,
    val file1: String,
    val file2: String,
    val emailUser: String
)
