/*
 * Stand-in for a time-stamp authority, an outside server that can't be had here: a small RFC 3161
 * server over plain HTTP on this machine's loopback, with BouncyCastle's TimeStampResponseGenerator
 * behind it and its own RSA key and certificate made at start. For the CAdES-X Long (enhance) jobs.
 */
package tsp

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.cmp.PKIFailureInfo
import org.bouncycastle.asn1.cmp.PKIStatus
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator
import org.bouncycastle.util.CollectionStore

class TspServer private constructor(private val server: HttpServer) : Closeable {
    /** The URL to give as TspUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)

    companion object {
        /** Starts the server on the loopback port given (0: a free one). */
        fun start(port: Int): TspServer {
            val bouncyCastle = BouncyCastleProvider()
            // A new RSA key is made on every start, so tokens from an earlier run name a signer
            // that no longer exists.
            val keys = KeyPairGenerator.getInstance("RSA", bouncyCastle).apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=KSCrypto TSP stand-in")
            val now = System.currentTimeMillis()
            // The certificate is self-signed, unlike a public TSA's, which a CA issues; a client
            // that checks the chain must trust this certificate directly.
            val certificate = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000L),
                Date(now + 10 * 365 * 86_400_000L), name, keys.public)
                .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(JcaContentSignerBuilder("SHA256withRSA").setProvider(bouncyCastle).build(keys.private))
            val signerInfo = JcaSimpleSignerInfoGeneratorBuilder().setProvider(bouncyCastle)
                .build("SHA256withRSA", keys.private, certificate)
            val sha256 = JcaDigestCalculatorProviderBuilder().setProvider(bouncyCastle).build()
                .get(AlgorithmIdentifier(TSPAlgorithms.SHA256))
            val tokens = TimeStampTokenGenerator(signerInfo, sha256, ASN1ObjectIdentifier("1.2.3.4.1") /* the stand-in's policy */)
                .apply { addCertificates(CollectionStore(listOf(certificate))) }
            val responses = TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
            val serial = AtomicLong(now)

            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/") { exchange ->
                val response = try {
                    val request = TimeStampRequest(exchange.requestBody.readBytes())
                    responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), Date())
                } catch (e: Exception) {
                    // Every exception, whatever its cause, gets the same answer: a rejection with
                    // badDataFormat.
                    responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, e.message)
                }
                val body = response.encoded
                exchange.responseHeaders.add("Content-Type", "application/timestamp-reply")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            return TspServer(server)
        }
    }
}
