package fr.lorverio.qthdriver.models

/** The reminder of a document: same id as the document, its name as title, its due date. */
data class Notifications(
    val id: String,
    val title: String,
    val date: String,
    val checkEd: Boolean,
    val currentJourNotfication: Int,
    val emailUser: String
)
