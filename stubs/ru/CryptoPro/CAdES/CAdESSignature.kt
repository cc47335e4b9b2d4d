/*
 * Stand-in for CryptoPro CAdES's CAdESSignature: makes a CMS SignedData (CAdES-BES: the given signed
 * attributes with the ESS signing-certificate-v2 attribute) with BouncyCastle, GOST R 34.10-2012 256/512
 * keys with the matching GOST R 34.11-2012 digest and GOST R 34.10-2001 with GOST R 34.11-94, and decodes
 * a signature into its signers. The digests come from the provider named (the default one for an empty
 * name); the signature value is made by BouncyCastle.
 */
package ru.CryptoPro.CAdES

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.PrivateKey
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.util.Hashtable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.ess.ESSCertIDv2
import org.bouncycastle.asn1.ess.SigningCertificateV2
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSAttributeTableGenerator
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.SignerInfoGenerator
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.SimpleAttributeTableGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.DigestCalculatorProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.util.Selector
import org.bouncycastle.util.Store
import ru.CryptoPro.AdES.AdESConfig
import ru.CryptoPro.AdES.Options
import ru.CryptoPro.CAdES.exception.CAdESException
import ru.CryptoPro.JCSP.JCSP

class CAdESSignature private constructor(
    private val detached: Boolean,
    private val isHash: Boolean,
    private val decoded: CMSSignedData?
) {
    private class Signer(
        val provider: String?,
        val digestAlgorithm: AlgorithmIdentifier,
        val signatureAlgorithm: String,
        val privateKey: PrivateKey?,
        val chain: List<X509Certificate>,
        val type: CAdESType,
        val tspUrl: String?,
        val signedAttributes: AttributeTable?,
        val unsignedAttributes: AttributeTable?,
        val fullChain: Boolean
    )

    private val signers = mutableListOf<Signer>()
    private val content = ByteArrayOutputStream()
    private var certificateStore: Store<X509CertificateHolder>? = null
    private var output: OutputStream? = null

    /** A new signature; with [isHash] the bytes given are the digest of the data already. */
    constructor(detached: Boolean, isHash: Boolean) : this(detached, isHash, null)

    /** A signature to read. */
    constructor(signature: ByteArray, data: InputStream?, type: CAdESType?) : this(false, false, CMSSignedData(signature))

    fun setOptions(options: Options) = Unit

    /**
     * encryptionOid, counterSignature and crls are ignored in this stub: every signer becomes a
     * parallel signer of the content and no CRL goes into the signature, whereas in CryptoPro
     * CAdES a counter-signature signs an existing signer and the CRLs given are used with the
     * signature.
     */
    fun addSigner(
        provider: String?,
        digestOid: String?,
        encryptionOid: String?,
        privateKey: PrivateKey?,
        chain: List<X509Certificate>,
        type: CAdESType,
        tspUrl: String?,
        counterSignature: Boolean,
        signedAttributes: AttributeTable?,
        unsignedAttributes: AttributeTable?,
        crls: Collection<X509CRL>?,
        fullChain: Boolean
    ) {
        val keyAlgorithm = SubjectPublicKeyInfo.getInstance(chain.first().publicKey.encoded).algorithm.algorithm.id
        val (digest, signatureAlgorithm) = ALGORITHMS[keyAlgorithm]
            ?: throw CAdESException("Not a GOST R 34.10 key: $keyAlgorithm")
        val digestAlgorithm = AlgorithmIdentifier(ASN1ObjectIdentifier(digestOid?.ifEmpty { null } ?: digest))
        signers += Signer(provider, digestAlgorithm, signatureAlgorithm, privateKey, chain, type, tspUrl,
            signedAttributes, unsignedAttributes, fullChain)
    }

    fun setCertificateStore(store: Store<X509CertificateHolder>) {
        certificateStore = store
    }

    fun open(out: OutputStream) {
        output = out
    }

    fun update(bytes: ByteArray) = content.write(bytes)

    fun close() {
        val data = content.toByteArray()
        val generator = CMSSignedDataGenerator()
        signers.forEach { signer ->
            generator.addSignerInfoGenerator(signerInfoGenerator(signer, data))
            if (signer.fullChain) generator.addCertificates(JcaCertStore(signer.chain))
        }
        certificateStore?.let { generator.addCertificates(it) }
        var signed = generator.generate(CMSProcessableByteArray(data), !detached)
        if (signers.any { it.type == CAdESType.CAdES_X_Long_Type_1 }) {
            val enhanced = signed.signerInfos.signers.zip(signers) { info, signer ->
                if (signer.type != CAdESType.CAdES_X_Long_Type_1) info
                else CAdESSigner(info, signer.chain.first())
                    .enhance(signer.provider, null, signer.chain, signer.tspUrl.orEmpty(), signer.type).signerInfo
            }
            signed = CMSSignedData.replaceSigners(signed, SignerInformationStore(enhanced))
        }
        output?.write(signed.encoded)
    }

    /** The signed attributes: the given ones, the ESS signing-certificate-v2, and the standard ones. */
    private fun signerInfoGenerator(signer: Signer, data: ByteArray): SignerInfoGenerator {
        val certificate = signer.chain.first()
        val digests = digests(signer.provider)
        val certificateHash = digest(digests, signer.digestAlgorithm, certificate.encoded)
        val attributes = (signer.signedAttributes ?: AttributeTable(Hashtable<Any, Any>())).add(
            PKCSObjectIdentifiers.id_aa_signingCertificateV2,
            SigningCertificateV2(ESSCertIDv2(signer.digestAlgorithm, certificateHash))
        )
        val signedAttributes = CMSAttributeTableGenerator { parameters ->
            // A given hash is the message digest as it is.
            val withDigest = if (isHash) HashMap(parameters).apply { put(CMSAttributeTableGenerator.DIGEST, data) } else parameters
            DefaultSignedAttributeTableGenerator(attributes).getAttributes(withDigest)
        }
        return JcaSignerInfoGeneratorBuilder(digests)
            .setSignedAttributeGenerator(signedAttributes)
            .apply { signer.unsignedAttributes?.let { setUnsignedAttributeGenerator(SimpleAttributeTableGenerator(it)) } }
            .build(JcaContentSignerBuilder(signer.signatureAlgorithm).setProvider(JCSP.bouncyCastle).build(signer.privateKey), certificate)
    }

    fun getCAdESSignerInfo(index: Int): CAdESSigner {
        val signed = decoded ?: throw CAdESException("No signature to read")
        val info = signed.signerInfos.signers.elementAt(index)
        @Suppress("UNCHECKED_CAST")
        val holder = signed.certificates.getMatches(info.sid as Selector<X509CertificateHolder>).firstOrNull()
            ?: throw CAdESException("The signature holds no certificate of its signer")
        return CAdESSigner(info, JcaX509CertificateConverter().setProvider(JCSP.bouncyCastle).getCertificate(holder))
    }

    companion object {
        /** The digest and the BouncyCastle signature algorithm of each GOST R 34.10 key algorithm. */
        private val ALGORITHMS = mapOf(
            "1.2.643.2.2.19" to ("1.2.643.2.2.9" to "GOST3411WITHECGOST3410"),
            "1.2.643.7.1.1.1.1" to ("1.2.643.7.1.1.2.2" to "GOST3411-2012-256WITHECGOST3410-2012-256"),
            "1.2.643.7.1.1.1.2" to ("1.2.643.7.1.1.2.3" to "GOST3411-2012-512WITHECGOST3410-2012-512")
        )

        internal fun digests(provider: String?): DigestCalculatorProvider =
            JcaDigestCalculatorProviderBuilder().apply { AdESConfig.provider(provider)?.let { setProvider(it) } }.build()

        internal fun digest(digests: DigestCalculatorProvider, algorithm: AlgorithmIdentifier, bytes: ByteArray): ByteArray =
            digests.get(algorithm).run {
                outputStream.use { it.write(bytes) }
                digest
            }

        fun replaceSigners(input: InputStream, signers: SignerInformationStore, output: OutputStream) {
            output.write(CMSSignedData.replaceSigners(CMSSignedData(input), signers).encoded)
        }
    }
}
