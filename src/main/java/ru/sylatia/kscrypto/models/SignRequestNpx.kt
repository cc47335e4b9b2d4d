/*
 * Carries a signing request of five non-null strings; decoding fails if any field is missing.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

@Serializable
data class SignRequestNpx(
    val cert: String,
    val id: String,
    val params: String,
    val strparams: String,
    val text: String
)
