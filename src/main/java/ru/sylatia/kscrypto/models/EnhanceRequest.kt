/*
 * Serializable request carrying a signature string plus optional, nullable signing parameters.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

@Serializable
data class EnhanceRequest(
    var signature: String = "",
    var signParams: String? = null
)
