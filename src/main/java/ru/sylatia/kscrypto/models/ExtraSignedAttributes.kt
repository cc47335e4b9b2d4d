/*
 * Serializable integer-array type paired with a string value whose serializer is looked up
 * contextually at runtime.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ExtraSignedAttributes(
    val type: Array<Int>,
    @Contextual
    val value: String
)
