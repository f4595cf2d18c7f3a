package fr.lorverio.qthdriver.models

/** The per-user JSON file of the document cloud: every document and its reminder. */
data class DocumentsNotificationsModel(
    val documents: List<Document>,
    val notifications: List<Notifications>
)
