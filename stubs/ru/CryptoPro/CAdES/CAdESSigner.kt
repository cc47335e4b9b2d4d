/*
 * Stand-in for a signer of a CryptoPro CAdES signature, and its enhancement to CAdES-X Long Type 1 in a
 * plain form: an RFC 3161 time-stamp of the signature value, asked over HTTP from the TSP URL, added as
 * the unsigned attribute id-aa-signatureTimeStampToken, with the given certificates as certificate
 * values. No revocation data is added: no OCSP or CRL server exists here. Made with BouncyCastle.
 */
package ru.CryptoPro.CAdES

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Hashtable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse
import ru.CryptoPro.CAdES.exception.CAdESException

class CAdESSigner(val signerInfo: SignerInformation, val signerCertificate: X509Certificate) {

    fun enhance(
        provider: String?,
        digestOid: String?,
        certificates: Collection<X509Certificate>,
        tspUrl: String,
        type: CAdESType
    ): CAdESSigner {
        val digestAlgorithm = AlgorithmIdentifier(ASN1ObjectIdentifier(digestOid?.ifEmpty { null } ?: signerInfo.digestAlgOID))
        val imprint = CAdESSignature.digest(CAdESSignature.digests(provider), digestAlgorithm, signerInfo.signature)
        val request = TimeStampRequestGenerator().apply { setCertReq(true) }
            .generate(digestAlgorithm.algorithm, imprint, BigInteger(64, SecureRandom()))
        val connection = URL(tspUrl).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/timestamp-query")
        connection.outputStream.use { it.write(request.encoded) }
        val response = TimeStampResponse(connection.inputStream.use { it.readBytes() })
        response.validate(request)
        val token = response.timeStampToken
            ?: throw CAdESException("The TSP answered without a time-stamp: ${response.statusString}")
        val unsigned = (signerInfo.unsignedAttributes ?: AttributeTable(Hashtable<Any, Any>()))
            .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure())
            .add(PKCSObjectIdentifiers.id_aa_ets_certValues, DERSequence(certificates.map { Certificate.getInstance(it.encoded) }.toTypedArray()))
        return CAdESSigner(SignerInformation.replaceUnsignedAttributes(signerInfo, unsigned), signerCertificate)
    }
}
