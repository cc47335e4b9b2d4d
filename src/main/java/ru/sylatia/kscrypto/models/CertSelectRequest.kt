/*
 * Serializable request with optional subject, serial and params strings, each null when omitted.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

@Serializable
data class CertSelectRequest(
    val subject: String? = null,
    val serial: String? = null,
    val params: String? = null
)
