/*
 * Holds a certificate together with its key pair and password.
 */
package io.ktor.network.tls.certificates

import java.security.KeyPair
import java.security.cert.Certificate

internal data class CertificateInfo(
    val certificate: Certificate,
    val keys: KeyPair,
    val password: String
)
