/*
 * Holds signing options for serialization; fields missing from input decode to their defaults,
 * such as CertInclude as 1.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

/**
 * CertInclude is the only property that can be reassigned after construction.
 */
@Serializable
data class SignParams (
    val ExtraSignedAttributes: Array<ExtraSignedAttributes>? = null,
    val Attached: Boolean = false,
    var CertInclude: Int = 1,
    val SigningTime: String? = null,
    val Enhanced: Boolean = false,
    val TspUrl: String? = null
)
