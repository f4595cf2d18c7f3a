/*
 * Field checks: text of only blanks counts as empty, and an e-mail is trimmed, then matched
 * against Android's address pattern.
 */
package fr.lorverio.qthdriver.utils.cardlib

import android.util.Patterns

/** Checks of the payment form's fields. */
object Validation {
    fun isNotEmpty(text: String): Boolean = text.isNotBlank()

    fun isEmailValide(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}
