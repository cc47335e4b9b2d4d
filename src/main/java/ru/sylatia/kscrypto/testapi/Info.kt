/*
 * Mutable holder for module info fields, all optional and defaulting to null.
 */
package ru.sylatia.kscrypto.testapi

data class Info(
    var prog: String? = null,
    var ver: String? = null,
    var pid: String? = null,
    var user: String? = null,
    var os: String? = null
)
