/*
 * Stand-in for the PFXSTORE key store of CryptoPro JCSP: a PKCS#12 container handed on to BouncyCastle's
 * PKCS12 store, which decrypts the keys when it loads. Its certificates give their public keys under the
 * JCSP key-algorithm names (GOST3410_2012_256, ...).
 */
package ru.CryptoPro.JCSP

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Principal
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import ru.CryptoPro.JCP.params.AlgIdSpec
import ru.CryptoPro.JCSP.exception.WrongPasswordException

/**
 * Forwards each KeyStoreSpi call to a BouncyCastle PKCS12 store held by this instance, so entries
 * live only in that store until engineStore writes them out. Loading turns only an IOException
 * whose message contains "wrong password" into WrongPasswordException, and any other failure
 * passes through unchanged. Certificates read back, singly or in chains, come as X.509 wrappers
 * whose public key reports a JCSP algorithm name, while engineGetKey hands back BouncyCastle's key
 * unwrapped.
 */
class PfxStore : KeyStoreSpi() {
    private val store = KeyStore.getInstance("PKCS12", JCSP.bouncyCastle)

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        try {
            store.load(stream, password)
        } catch (e: IOException) {
            if (e.message?.contains("wrong password") == true) throw WrongPasswordException(e) else throw e
        }
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = store.getKey(alias, password)
    override fun engineGetCertificate(alias: String): Certificate? = store.getCertificate(alias)?.let(::wrap)
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        store.getCertificateChain(alias)?.map(::wrap)?.toTypedArray()
    override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
    override fun engineAliases(): Enumeration<String> = store.aliases()
    override fun engineContainsAlias(alias: String) = store.containsAlias(alias)
    override fun engineSize() = store.size()
    override fun engineIsKeyEntry(alias: String) = store.isKeyEntry(alias)
    override fun engineIsCertificateEntry(alias: String) = store.isCertificateEntry(alias)
    override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        store.setKeyEntry(alias, key, password, chain)
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        store.setKeyEntry(alias, key, chain)
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = store.setCertificateEntry(alias, cert)
    override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
    override fun engineStore(stream: OutputStream, password: CharArray?) = store.store(stream, password)

    private fun wrap(cert: Certificate): Certificate = if (cert is X509Certificate) JcspCertificate(cert) else cert
}

/** A public key under its JCSP key-algorithm name. */
private class JcspPublicKey(private val key: PublicKey) : PublicKey {
    override fun getAlgorithm(): String =
        AlgIdSpec.KEY_NAMES[SubjectPublicKeyInfo.getInstance(key.encoded).algorithm.algorithm.id] ?: key.algorithm
    override fun getFormat(): String = key.format
    override fun getEncoded(): ByteArray = key.encoded
}

/** A certificate of the store, whose public key carries its JCSP key-algorithm name. */
private class JcspCertificate(private val cert: X509Certificate) : X509Certificate() {
    override fun getPublicKey(): PublicKey = JcspPublicKey(cert.publicKey)
    override fun checkValidity() = cert.checkValidity()
    override fun checkValidity(date: Date) = cert.checkValidity(date)
    override fun getVersion() = cert.version
    override fun getSerialNumber(): BigInteger = cert.serialNumber
    override fun getIssuerDN(): Principal = cert.issuerDN
    override fun getSubjectDN(): Principal = cert.subjectDN
    override fun getNotBefore(): Date = cert.notBefore
    override fun getNotAfter(): Date = cert.notAfter
    override fun getTBSCertificate(): ByteArray = cert.tbsCertificate
    override fun getSignature(): ByteArray = cert.signature
    override fun getSigAlgName(): String = cert.sigAlgName
    override fun getSigAlgOID(): String = cert.sigAlgOID
    override fun getSigAlgParams(): ByteArray? = cert.sigAlgParams
    override fun getIssuerUniqueID(): BooleanArray? = cert.issuerUniqueID
    override fun getSubjectUniqueID(): BooleanArray? = cert.subjectUniqueID
    override fun getKeyUsage(): BooleanArray? = cert.keyUsage
    override fun getBasicConstraints() = cert.basicConstraints
    override fun getEncoded(): ByteArray = cert.encoded
    override fun verify(key: PublicKey) = cert.verify(key)
    override fun verify(key: PublicKey, sigProvider: String) = cert.verify(key, sigProvider)
    override fun toString() = cert.toString()
    override fun hasUnsupportedCriticalExtension() = cert.hasUnsupportedCriticalExtension()
    override fun getCriticalExtensionOIDs(): Set<String>? = cert.criticalExtensionOIDs
    override fun getNonCriticalExtensionOIDs(): Set<String>? = cert.nonCriticalExtensionOIDs
    override fun getExtensionValue(oid: String): ByteArray? = cert.getExtensionValue(oid)
}
