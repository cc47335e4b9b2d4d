/*
 * Tests the server's routes over real HTTPS. Before each test the activity is launched for its
 * startup, the test PFX is loaded into MainApplication.pfxStore the way an uploaded one is, and
 * ServerService is created and started directly, bypassing the UI. Helpers build sign requests,
 * multipart forms and key stores. Returned CMS signatures are verified with BouncyCastle against
 * the PFX certificate. After each test the service is destroyed and AppHost closes the activities.
 */
package ru.sylatia.kscrypto

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import okhttp3.MultipartBody
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import ru.sylatia.kscrypto.models.SignRequestCrypto
import ru.sylatia.kscrypto.utils.PfxCredentials
import tsp.TspServer

/**
 * The server's jobs J1-J11, called over HTTPS on the server that ServerService runs, with the test PFX
 * loaded as the app loads an uploaded one.
 */
@RunWith(RobolectricTestRunner::class)
class ServerRoutesTest {
    private lateinit var service: ServiceController<ServerService>
    private lateinit var certificate: X509Certificate

    @Before
    fun startServer() {
        // The activity is launched first, so its startup crypto setup is in place before the PFX
        // is loaded.
        AppHost.launch()
        MainApplication.pfxStore = PfxCredentials().getKeyStore(javaClass.getResourceAsStream("/test-gost.pfx")!!, AppHost.PFX_PASSWORD)
        // The key certificate is stored under the alias 'test user' in the test PFX.
        certificate = MainApplication.pfxStore!!.getCertificate("test user") as X509Certificate
        service = Robolectric.buildService(ServerService::class.java).create().startCommand(0, 1)
    }

    @After
    fun stopServer() {
        service.destroy()
        AppHost.finish()
    }

    private fun json(body: String) = JsonParser.parseString(body)

    /**
     * Builds a one-element JSON array of SignRequestCrypto. By default it asks for a signature of
     * the plain text 'YES', with b64 '0', by the certificate chosen with '#' and the serial.
     */
    private fun signRequest(cert: String = "#$SERIAL", data: String? = "YES", hash: String? = null, b64: String = "0", params: String = "{}") =
        Gson().toJson(arrayOf(SignRequestCrypto("1", cert, b64, params, data, hash)))

    /** The signature's one signer, checked with BouncyCastle against the signer's certificate. */
    private fun verified(signature: String, data: ByteArray?): Pair<CMSSignedData, SignerInformation> {
        val bytes = Base64.getDecoder().decode(signature)
        // Null data means an attached signature whose content travels inside it; otherwise the
        // data is supplied as the detached content.
        val signed = if (data == null) CMSSignedData(bytes) else CMSSignedData(CMSProcessableByteArray(data), bytes)
        val signer = signed.signerInfos.signers.single()
        // The verifier is built from the PFX certificate, not from the signature, so a signature
        // made with another key fails.
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(X509CertificateHolder(certificate.encoded))))
        return signed to signer
    }

    /** A key store with one GOST key, whose self-signed certificate is issued to [name]. */
    private fun storeOf(name: String): KeyStore {
        // Generates a fresh GOST 2012 256-bit key pair on a named TC26 curve.
        val keys = KeyPairGenerator.getInstance("ECGOST3410-2012", BC)
            .apply { initialize(ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA")) }.generateKeyPair()
        // Self-signed: issuer and subject are the same name, the serial is 1, and the validity
        // starts and ends at the moment of creation.
        val holder = JcaX509v3CertificateBuilder(X500Name(name), BigInteger.ONE, Date(), Date(), X500Name(name), keys.public)
            .addExtension(Extension.subjectKeyIdentifier, false, JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.public))
            .build(JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider(BC).build(keys.private))
        val chain = arrayOf(JcaX509CertificateConverter().setProvider(BC).getCertificate(holder))
        // One key entry under the alias 'named', holding the one-certificate chain.
        return KeyStore.getInstance("PKCS12", BC).apply { load(null); setKeyEntry("named", keys.private, null, chain) }
    }

    /**
     * Posts the fields as multipart form data, as an HTML form does.
     */
    private fun form(path: String, vararg fields: Pair<String, String>): Pair<Int, String> =
        AppHost.call(path, MultipartBody.Builder().setType(MultipartBody.FORM)
            .apply { fields.forEach { addFormDataPart(it.first, it.second) } }.build())

    @Test
    fun homeAnswersTheVersionLine() {
        assertEquals(200 to "KSCrypto v.1.01", AppHost.call(""))
    }

    @Test
    fun moduleInfoDescribesTheApp() {
        val info = json(AppHost.call("module/info/v1/", "{}").second).asJsonObject
        assertEquals("KSCrypto", info["prog"].asString)
        assertEquals("0.6.3", info["ver"].asString)
        // The pid must be this process's, because the server runs inside the test's process.
        assertEquals(android.os.Process.myPid().toString(), info["pid"].asString)
        assertEquals("Android", info["os"].asString)
        assertEquals("cpro", info["mod"].asString)
    }

    @Test
    fun idleRoutesAnswerTrue() {
        // Each of these routes answers a fixed true result to an empty object.
        for (path in listOf("npx/v1/deletearchive/", "crypto/clear/v1/", "crypto/runexcelrep2/v1/")) {
            assertEquals(200 to """{"result":true}""", AppHost.call(path, "{}"))
        }
    }

    @Test
    fun selectCertificateListsTheCertificatesWithPrivateKeys() {
        // On a device whose time zone is not UTC
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        // The default zone is restored in finally even if the call throws, so later tests keep it.
        val (status, body) = try { AppHost.call("crypto/selectcertificate/v1/", "[{}]") } finally { TimeZone.setDefault(zone) }
        assertEquals(200, status)
        val info = json(body).asJsonArray.single().asJsonObject
        assertEquals(SERIAL.lowercase(), info["serial"].asString)
        assertEquals(certificate.subjectDN.name, info["subject"].asString)
        assertEquals("KSCrypto Test CA", info["issuerx500"].asJsonObject["CN"].asString)
        assertEquals("GOST3410_2012_256", info["pubkeyalgname"].asString)
        assertEquals("GOST3411_2012_256", info["hashalname"].asString)
        assertEquals(Base64.getEncoder().encodeToString(certificate.publicKey.encoded), info["bytesb64"].asString)
        // No filter is given, so there is no filterreason.
        assertNull(info["filterreason"])
        // notbefore is the instant in ISO form in UTC, whatever the default zone is.
        assertEquals(certificate.notBefore.toInstant().toString(), info["notbefore"].asString)
        // A name's value that holds a comma
        MainApplication.pfxStore = storeOf("CN=Test User,O=Horns\\, Hoofs")
        val named = json(AppHost.call("crypto/selectcertificate/v1/", "[{}]").second).asJsonArray.single().asJsonObject
        // The escaped comma stays inside the value instead of splitting it into two parts.
        assertEquals("Horns\\, Hoofs", named["subjectx500"].asJsonObject["O"].asString)
        assertEquals("Horns\\, Hoofs", named["issuerx500"].asJsonObject["O"].asString)
    }

    @Test
    fun selectCertificateMarksCertificatesOutsideTheSerialFilter() {
        // The serial filter '0102' does not match, so the certificate is still listed, but with a
        // reason that names its serial.
        val other = json(form("crypto/selectcertificate/v1/", "serial" to "0102").second).asJsonArray.single().asJsonObject
        assertTrue(other["filterreason"].asString.contains(SERIAL))
        val same = json(form("crypto/selectcertificate/v1/", "serial" to SERIAL).second).asJsonArray.single().asJsonObject
        assertNull(same["filterreason"])
        // An empty request array is rejected with 400.
        assertEquals(400, AppHost.call("crypto/selectcertificate/v1/", "[]").first)
    }

    @Test
    fun certParseAnswersTheCertificatesMatchedByTheList() {
        // Each entry is matched by its Base64 form: this one's holds the serial.
        val entry = String(Base64.getDecoder().decode("AA$SERIAL"), Charsets.UTF_8)
        // The certs field holds a JSON-encoded list as a string inside the outer JSON.
        val request = { certs: List<String> -> Gson().toJson(arrayOf(mapOf("certs" to Gson().toJson(certs)))) }
        val (status, body) = AppHost.call("crypto/cert/parse/v1/", request(listOf(entry)))
        assertEquals(200, status)
        assertEquals(SERIAL.lowercase(), json(body).asJsonArray.single().asJsonObject["serial"].asString)
        // The bare serial text does not match, so the answer is an empty list.
        assertEquals("[]", AppHost.call("crypto/cert/parse/v1/", request(listOf(SERIAL))).second)
        // An empty list of certificates is a bad request.
        assertEquals(400, AppHost.call("crypto/cert/parse/v1/", request(emptyList())).first)
    }

    @Test
    fun hashAnswersTheDigestOfEachAlgorithm() {
        // Maps each hash OID to the BouncyCastle digest name whose result the route must return.
        val algorithms = mapOf(
            "1.2.643.2.2.9" to "GOST3411", "1.2.643.7.1.1.2.2" to "GOST3411-2012-256", "1.2.643.7.1.1.2.3" to "GOST3411-2012-512",
            "1.3.14.3.2.26" to "SHA-1", "2.16.840.1.101.3.4.2.1" to "SHA-256", "2.16.840.1.101.3.4.2.2" to "SHA-384",
            "2.16.840.1.101.3.4.2.3" to "SHA-512"
        )
        for ((oid, name) in algorithms) {
            val expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance(name, BC).digest("abc".toByteArray()))
            val request = { data: String, b64: String -> """[{"id":"1","data":"$data","algoid":"$oid","b64":"$b64"}]""" }
            assertEquals(200 to expected, AppHost.call("crypto/hash/v1/", request("abc", "0")))
            // b64 '1' marks the data as Base64; both forms must hash to the same digest.
            assertEquals(200 to expected, AppHost.call("crypto/hash/v1/", request("YWJj", "1")))
        }
        // An unknown OID gets a 400.
        assertEquals(400, AppHost.call("crypto/hash/v1/", """[{"id":"1","data":"abc","algoid":"1.2.3","b64":"0"}]""").first)
    }

    @Test
    fun signMakesADetachedSignatureOfTheDataWithTheWholeChain() {
        val (status, signature) = AppHost.call("crypto/sign/v1/", signRequest())
        assertEquals(200, status)
        val (signed, signer) = verified(signature, "YES".toByteArray())
        // Parsing without supplied content finds no signed content, which shows the signature is
        // detached.
        assertNull(CMSSignedData(Base64.getDecoder().decode(signature)).signedContent)
        assertEquals(1, signed.certificates.getMatches(null).size)
        assertNotNull(signer.signedAttributes[PKCSObjectIdentifiers.id_aa_signingCertificateV2])
    }

    @Test
    fun signFollowsItsParameters() {
        val base64 = Base64.getEncoder()
        val hash = base64.encodeToString(MessageDigest.getInstance("GOST3411-2012-256", BC).digest("YES".toByteArray()))
        // A hash given instead of the data, the certificate chosen by its subject
        verified(AppHost.call("crypto/sign/v1/", signRequest(cert = certificate.subjectDN.name, data = null, hash = hash, b64 = "1")).second, "YES".toByteArray())
        // Attached, the signer's certificate only, signing time and an extra signed attribute
        val params = """{"Attached":true,"CertInclude":2,"SigningTime":"2026-03-04T05:06:07","ExtraSignedAttributes":[{"type":[1,2,643,100,1],"value":"x"}]}"""
        // b64 'true' is accepted as well as '1'. Null content makes verified read the attached
        // content.
        val (signed, signer) = verified(AppHost.call("crypto/sign/v1/", signRequest(data = base64.encodeToString("YES".toByteArray()), b64 = "true", params = params)).second, null)
        assertEquals("YES", String(signed.signedContent.content as ByteArray))
        assertEquals(1, signed.certificates.getMatches(null).size)
        // The signing time comes back as UTCTime. Its first 13 characters, YYMMDDHHMMSSZ, must
        // equal the given time, so the time given in the params is taken as UTC.
        assertEquals("260304050607Z", signer.signedAttributes[PKCSObjectIdentifiers.pkcs_9_at_signingTime].attrValues.getObjectAt(0).toString().take(13))
        assertNotNull(signer.signedAttributes[org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.643.100.1")])
        // No certificate
        assertTrue(verified(AppHost.call("crypto/sign/v1/", signRequest(params = """{"CertInclude":0}""")).second, "YES".toByteArray()).first.certificates.getMatches(null).isEmpty())
        // A certificate not in the PFX
        assertEquals(400 to "сертификат не найден", AppHost.call("crypto/sign/v1/", signRequest(cert = "#0102")))
        // A request with neither data nor hash gets a 400; a body that is not JSON gets a 500.
        assertEquals(400, AppHost.call("crypto/sign/v1/", signRequest(data = null)).first)
        assertEquals(500, AppHost.call("crypto/sign/v1/", "not json").first)
    }

    @Test
    fun signV2AnswersTheSignatureInABody() {
        // Version 2 wraps the signature in an object with Status 0 and the signature as Body.
        val answer = json(AppHost.call("crypto/sign/v2/", signRequest()).second).asJsonObject
        assertEquals(0, answer["Status"].asInt)
        verified(answer["Body"].asString, "YES".toByteArray())
    }

    @Test
    fun signSimpleSignsWithTheSignerCertificateOnly() {
        val (signed, _) = verified(AppHost.call("crypto/signsimple/v1/", signRequest()).second, "YES".toByteArray())
        assertEquals(1, signed.certificates.getMatches(null).size)
        // With data given, the 'HASH' text is not used: the signature still verifies over 'YES'.
        verified(AppHost.call("crypto/signsimple/v1/", signRequest(hash = "HASH")).second, "YES".toByteArray())
        assertEquals(400, AppHost.call("crypto/signsimple/v1/", signRequest(data = null)).first)
    }

    @Test
    fun npxFormSignsByItsBitFlags() {
        // The NPX form sends params as a bit set, strparams empty and text as the input; the
        // answer's '' key echoes the id.
        val npx = { params: Int, text: String -> form("", "cert" to SERIAL, "id" to "7", "params" to "$params", "strparams" to "", "text" to text) }
        val plain = json(npx(0, "YES").second).asJsonArray.single().asJsonObject
        assertEquals("7", plain[""].asString)
        // Flags 0: plain text, and no certificate in the signature.
        assertTrue(verified(plain["value"].asString, "YES".toByteArray()).first.certificates.getMatches(null).isEmpty())
        // 129 = 1 + 128 adds bit 1, and the signature now carries one certificate. Bit 128 goes
        // with the text sent in Base64.
        val included = json(npx(1 + 128, "WUVT").second).asJsonArray.single().asJsonObject["value"].asString
        assertEquals(1, verified(included, "YES".toByteArray()).first.certificates.getMatches(null).size)
        val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("GOST3411-2012-256", BC).digest("YES".toByteArray()))
        // 33 = 1 + 32: the text is the Base64 GOST 2012-256 digest of 'YES', and the signature
        // verifies over 'YES' itself.
        verified(json(npx(1 + 32, hash).second).asJsonArray.single().asJsonObject["value"].asString, "YES".toByteArray())
        // Flags 64 with an empty text still answers with the id.
        assertEquals("7", json(npx(64, "").second).asJsonArray.single().asJsonObject[""].asString)
    }

    @Test
    fun enhanceAddsATimeStampFromTheTsp() {
        val signature = AppHost.call("crypto/sign/v1/", signRequest()).second
        TspServer.start(0).use { tsp ->
            val request = Gson().toJson(arrayOf(mapOf("signature" to signature, "signParams" to """{"TspUrl":"${tsp.url}"}""")))
            val (status, enhanced) = AppHost.call("crypto/enhance/v1/", request)
            assertEquals(200, status)
            val signer = verified(enhanced, "YES".toByteArray()).second
            // Enhancing adds a timestamp token and certificate values as unsigned attributes, and
            // the signature stays valid.
            assertNotNull(signer.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken])
            assertNotNull(signer.unsignedAttributes[PKCSObjectIdentifiers.id_aa_ets_certValues])
            // Enhanced while signing
            val params = """{"Enhanced":true,"TspUrl":"${tsp.url}"}"""
            val enhancedSigner = verified(AppHost.call("crypto/sign/v1/", signRequest(params = params)).second, "YES".toByteArray()).second
            assertNotNull(enhancedSigner.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken])
        }
        val noTsp = Gson().toJson(arrayOf(mapOf("signature" to signature, "signParams" to "{}")))
        assertEquals(400 to "tspurl not found", AppHost.call("crypto/enhance/v1/", noTsp))
        val unreachable = Gson().toJson(arrayOf(mapOf("signature" to signature, "signParams" to """{"TspUrl":"http://127.0.0.1:9/"}""")))
        // A TSP address that does not answer gets a 500, unlike the 400 for a missing TspUrl.
        assertEquals(500, AppHost.call("crypto/enhance/v1/", unreachable).first)
    }

    companion object {
        /** The serial of the test PFX's key certificate, as AppUtils.toHex gives it. */
        const val SERIAL = "00A0A0A0A0A0A0A0A0"
        /**
         * One provider instance is shared by all checks and handed directly to the JCA calls
         * instead of being looked up by name.
         */
        val BC = BouncyCastleProvider()
    }
}
