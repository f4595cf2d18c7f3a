/*
 * Holds an interval and count; intervalCount binds only to a JSON key spelled exactly
 * intervalCount.
 */
package fr.lorverio.qthdriver.models.stripe

data class Recurring_(
    val interval: String? = null,
    val intervalCount: Long? = null
)
