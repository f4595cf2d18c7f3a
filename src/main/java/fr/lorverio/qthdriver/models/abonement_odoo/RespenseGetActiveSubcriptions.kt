/*
 * Wraps active subscription rows in a list whose elements stay untyped.
 */
package fr.lorverio.qthdriver.models.abonement_odoo

data class RespenseGetActiveSubcriptions(
    val activeSubscriptionRows: List<Any>
)
