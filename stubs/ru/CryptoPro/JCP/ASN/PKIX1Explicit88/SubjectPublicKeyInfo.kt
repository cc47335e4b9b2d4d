/*
 * Stand-in for CryptoPro JCP's ASN.1 SubjectPublicKeyInfo: decodes a GOST R 34.10 public key with
 * BouncyCastle; any other key is an Asn1Exception.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer
import com.objsys.asn1j.runtime.Asn1Exception
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import ru.CryptoPro.JCP.params.AlgIdSpec

class SubjectPublicKeyInfo {
    lateinit var algorithm: AlgorithmIdentifier

    fun decode(buffer: Asn1BerDecodeBuffer) {
        val info = try {
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(buffer.readBytes())
        } catch (e: Exception) {
            throw Asn1Exception(e.message)
        }
        if (info.algorithm.algorithm.id !in AlgIdSpec.KEY_NAMES) {
            throw Asn1Exception("Not a GOST R 34.10 public key: ${info.algorithm.algorithm}")
        }
        algorithm = info.algorithm
    }
}
