/*
 * Has no fields, so Gson reads a metadata object but keeps none of its keys.
 */
package fr.lorverio.qthdriver.models.stripe

class Metadata
