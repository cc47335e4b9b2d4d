/*
 * Immutable holder of six strings, with no serialization annotation, unlike HashRequest.
 */
package ru.sylatia.kscrypto.models

data class Info(
    val prog: String,
    val ver: String,
    val pid: String,
    val user: String,
    val os: String,
    val mod: String
)
