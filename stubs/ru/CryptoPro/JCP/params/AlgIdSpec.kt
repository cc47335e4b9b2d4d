/*
 * Stand-in for CryptoPro JCP's algorithm parameters of a GOST R 34.10 public key: its algorithm and
 * parameter-set OIDs and their names (BouncyCastle's names of the parameter sets).
 */
package ru.CryptoPro.JCP.params

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters
import org.bouncycastle.asn1.x509.AlgorithmIdentifier

class AlgIdSpec(algorithm: AlgorithmIdentifier) {
    val oid: ASN1ObjectIdentifier = algorithm.algorithm
    val signParams = ParamSet(GOST3410PublicKeyAlgParameters.getInstance(algorithm.parameters).publicKeyParamSet)

    fun getNameByOID(oid: ASN1ObjectIdentifier): String? = KEY_NAMES[oid.id]

    /** The GOST R 34.10 parameter set of the key. */
    class ParamSet(val oid: ASN1ObjectIdentifier) {
        fun getNameByOID(oid: ASN1ObjectIdentifier): String? = ECGOST3410NamedCurves.getName(oid)
    }

    companion object {
        /** The GOST R 34.10 key algorithms by OID. */
        internal val KEY_NAMES = mapOf(
            "1.2.643.2.2.19" to "GOST3410_2001",
            "1.2.643.7.1.1.1.1" to "GOST3410_2012_256",
            "1.2.643.7.1.1.1.2" to "GOST3410_2012_512"
        )
    }
}
