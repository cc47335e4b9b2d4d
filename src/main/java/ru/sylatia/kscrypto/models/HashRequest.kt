/*
 * Four strings of a hash request; kotlinx.serialization generates its serializer, matching fields
 * by property name.
 */
package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

@Serializable
data class HashRequest (
    val id : String,
    val data: String,
    val algoid : String,
    val b64: String,
)
