/*
 * Immutable value holding certificate issuer, subject, serial number and description as plain
 * strings.
 */
package ru.sylatia.kscrypto.models

data class PfxCertModel(
    val issuer: String,
    val subject: String,
    val serialNumber: String,
    val description: String
)
