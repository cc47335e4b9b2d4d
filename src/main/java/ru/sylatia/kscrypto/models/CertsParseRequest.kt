/*
 * Serializable request whose certs string defaults to the text "[]" and params to null.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

@Serializable
data class CertsParseRequest(
    val certs: String = "[]",
    val params: String? = null
)
