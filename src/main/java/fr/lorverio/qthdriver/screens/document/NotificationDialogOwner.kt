/*
 * Exposes the AjoutDocument screen as the one member a dialog owner must provide.
 */
package fr.lorverio.qthdriver.screens.document

/** Whoever opens the reminder days dialog: the screen that its buttons update. */
interface NotificationDialogOwner {
    val activity: AjoutDocument
}
