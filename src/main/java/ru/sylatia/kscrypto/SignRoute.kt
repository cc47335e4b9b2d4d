/*
 * Exposes five POST endpoints that sign data or extend an existing signature with a key held in
 * MainApplication.pfxStore, and answers with the Base64 result. Each handler follows the same
 * path: it reads an array of request objects from form-data or from a JSON body, uses only the
 * first element, and looks up the certificate and alias in the store. It then builds the payload
 * and SignParams and hands everything to KeyStoreUtil. The three crypto/sign* routes differ only
 * in the input they accept and how the reply is wrapped, while the root route reads its options
 * from a bit mask in req.params. Any exception is logged and returned as a 500 with its message.
 * The file-level suppression lets deprecated calls such as receiveOrNull compile.
 */
@file:Suppress("DEPRECATION_ERROR")

package ru.sylatia.kscrypto

import android.util.Log
import com.google.gson.Gson
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveOrNull
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.security.cert.X509Certificate
import java.util.Base64
import ru.sylatia.kscrypto.models.CertIncludeType
import ru.sylatia.kscrypto.models.EnhanceRequest
import ru.sylatia.kscrypto.models.SignParams
import ru.sylatia.kscrypto.models.SignRequestCrypto
import ru.sylatia.kscrypto.models.SignRequestNpx
import ru.sylatia.kscrypto.utils.AppUtils
import ru.sylatia.kscrypto.utils.KeyStoreUtil

fun Route.signRoute() {
    post("crypto/sign/v1/") {

        try {
            // A content subtype of "form-data" (compared ignoring case) is bound field by field
            // through AppUtils, and any other content type is read as a JSON array. This version
            // uses receive, so a body that fails to parse throws and ends in the 500 handler, not
            // a 400.
            val data = if (call.request.contentType().contentSubtype.equals("form-data", true)) {

                val formData = call.receive<Parameters>()


                AppUtils.bindRequestContent(formData, Array<SignRequestCrypto>::class.java)


            } else {
                call.receive<Array<SignRequestCrypto>>()
            }

            if (data == null || !data.any()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            // Only the first array element is used, and any further requests in the same call are
            // ignored.
            val req = data[0]

            // A request needs a certificate selector and at least one of data or hash to proceed.
            if (req.cert == null || (req.data == null && req.hash == null)) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            if (req.cert == null) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            var aliasName: String? = null

            var cert: X509Certificate? = null

            // The certificate selector has two forms. A leading '#' means the rest is matched,
            // ignoring case, against the hex form of the serial number. Without '#', the whole
            // string is matched against the subject DN name. For example, "#0A1B" is compared with
            // toHex of the serial bytes, and "CN=Test" is compared with subjectDN.name.
            // BigInteger.toByteArray is two's-complement, so a serial with its top bit set gains a
            // leading zero byte in that hex. The first matching entry wins. A non-X509 entry fails
            // the cast and ends in the 500 handler.
            for (kv in KeyStoreUtil.loadCertificates(MainApplication.pfxStore)) {
                val alias = kv.key
                val entryCert = kv.value as X509Certificate

                var certId =
                    AppUtils.toHex(entryCert.serialNumber.toByteArray())
                val certName = entryCert.subjectDN.name

                if (!req.cert!!.startsWith('#')) {
                    certId = certName
                }


                if (certId.equals(req.cert!!.trimStart('#'), true)) {
                    aliasName = alias
                    cert = entryCert
                    break
                }
            }

            // An unmatched selector gets a 400 with a plain-text not-found message, not an empty
            // 400.
            if (aliasName == null || cert == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("сертификат не найден")
                return@post
            }

            // When both hash and data are sent, hash takes priority and the call is marked
            // pre-hashed. req.isb64() decides whether the chosen string is Base64-decoded or taken
            // as its UTF-8 bytes.
            val preHashed = req.hash != null
            val payload =
                if (req.hash != null) (if (req.isb64()) Base64.getDecoder()
                    .decode(req.hash!!) else req.hash!!.toByteArray()) else if (req.isb64()) Base64.getDecoder().decode(
                    req.data!!
                ) else req.data!!.toByteArray()

            // Signing options come from a JSON string nested inside the request, parsed separately
            // from the outer body.
            val signParams = Gson().fromJson(req.signParams, SignParams::class.java)

            val signature = KeyStoreUtil.sign(
                payload,
                preHashed,
                signParams,
                aliasName,
                cert,
                MainApplication.pfxStore!!
            )

            // The v1 reply is the bare Base64 signature string.
            val result = Base64.getEncoder().encodeToString(signature)

            call.respond(result)
        } catch (e: Exception) {
            Log.e("KsCrypto", e.message, e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message!!)
        }
    }

    post("crypto/sign/v2/") {

        try {
            val data = if (call.request.contentType().contentSubtype.equals("form-data", true)) {

                val formData = call.receive<Parameters>()


                AppUtils.bindRequestContent(formData, Array<SignRequestCrypto>::class.java)


            } else {
                // Unlike v1, receiveOrNull lets an unparsable JSON body fall through to the null
                // check and get a 400.
                call.receiveOrNull<Array<SignRequestCrypto>>()
            }

            if (data == null || !data.any()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            val req = data[0]

            // isNullOrEmpty also rejects an empty selector, which v1 would otherwise send on to
            // the lookup loop.
            if (req.cert.isNullOrEmpty() || (req.data == null && req.hash == null)) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }


            var aliasName: String? = null

            var cert: X509Certificate? = null

            for (kv in KeyStoreUtil.loadCertificates(MainApplication.pfxStore)) {
                val alias = kv.key
                val entryCert = kv.value as X509Certificate

                var certId =
                    AppUtils.toHex(entryCert.serialNumber.toByteArray())
                val certName = entryCert.subjectDN.name

                if (!req.cert!!.startsWith('#')) {
                    certId = certName
                }


                if (certId.equals(req.cert!!.trimStart('#'), true)) {
                    aliasName = alias
                    cert = entryCert
                    break
                }
            }

            if (aliasName == null || cert == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("сертификат не найден")
                return@post
            }

            val preHashed = req.hash != null
            val payload =
                if (req.hash != null) (if (req.isb64()) Base64.getDecoder()
                    .decode(req.hash!!) else req.hash!!.toByteArray()) else if (req.isb64()) Base64.getDecoder().decode(
                    req.data!!
                ) else req.data!!.toByteArray()

            val signParams = Gson().fromJson(req.signParams, SignParams::class.java)

            val signature = KeyStoreUtil.sign(
                payload,
                preHashed,
                signParams,
                aliasName,
                cert,
                MainApplication.pfxStore!!
            )

            val result = Base64.getEncoder().encodeToString(signature)

            // v2 wraps the signature in a map with Status 0 and Body, so the client gets an object
            // instead of a bare string.
            val resp = mapOf("Status" to 0, "Body" to result)

            call.respond(resp)
        } catch (e: Exception) {
            Log.e("KsCrypto", e.message, e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message!!)
        }
    }

    post("crypto/signsimple/v1/") {
        try {
            val data = if (call.request.contentType().contentSubtype.equals("form-data", true)) {

                val formData = call.receive<Parameters>()


                AppUtils.bindRequestContent(formData, Array<SignRequestCrypto>::class.java)


            } else {
                call.receiveOrNull<Array<SignRequestCrypto>>()
            }

            if (data == null || !data.any()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            val req = data[0]

            // This route signs only raw data. A hash field is neither required nor used.
            if (req.cert.isNullOrEmpty() || req.data == null) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }


            var aliasName: String? = null

            var cert: X509Certificate? = null

            for (kv in KeyStoreUtil.loadCertificates(MainApplication.pfxStore)) {
                val alias = kv.key
                val entryCert = kv.value as X509Certificate

                var certId =
                    AppUtils.toHex(entryCert.serialNumber.toByteArray())
                val certName = entryCert.subjectDN.name

                if (!req.cert!!.startsWith('#')) {
                    certId = certName
                }


                if (certId.equals(req.cert!!.trimStart('#'), true)) {
                    aliasName = alias
                    cert = entryCert
                    break
                }
            }

            if (aliasName == null || cert == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("сертификат не найден")
                return@post
            }

            // The payload is never treated as pre-hashed here, and the options are fixed to
            // include only the signer certificate, with nothing read from the request.
            val preHashed = false
            val payload = if (req.isb64()) Base64.getDecoder().decode(
                req.data!!
            ) else req.data!!.toByteArray()

            val signParams = SignParams(
                CertInclude = CertIncludeType.SIGNER_ONLY.ordinal
            )

            val signature = KeyStoreUtil.sign(
                payload,
                preHashed,
                signParams,
                aliasName,
                cert,
                MainApplication.pfxStore!!
            )

            val result = Base64.getEncoder().encodeToString(signature)

            call.respond(result)
        } catch (e: Exception) {
            Log.e("KsCrypto", e.message, e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message!!)
        }
    }

    post("") {
        try {
            val data = if (call.request.contentType().contentSubtype.equals("form-data", true)) {

                val formData = call.receive<Parameters>()


                AppUtils.bindRequestContent(formData, Array<SignRequestNpx>::class.java)


            } else {
                call.receiveOrNull<Array<SignRequestNpx>>()
            }

            if (data == null || !data.any()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            val req = data[0]

            // A null cert fails the !! inside the try and reaches the 500 handler, while an empty
            // cert gets a 400.
            if (req.cert!!.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            var aliasName: String? = null

            var cert: X509Certificate? = null
            // This route matches only by the serial number's hex form, with no '#' prefix and no
            // subject-name fallback.
            for (kv in KeyStoreUtil.loadCertificates(MainApplication.pfxStore)) {
                val alias = kv.key
                val entryCert = kv.value as X509Certificate
                if (AppUtils.toHex(entryCert.serialNumber.toByteArray()).equals(
                        req.cert!!, true
                    )
                ) {
                    aliasName = alias
                    cert = entryCert
                    break
                }
            }

            if (aliasName == null || cert == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("сертификат не найден")
                return@post
            }

            // req.params is a bit mask. For example, params = 33 sets bits 1 and 32, so the text
            // is Base64 and pre-hashed, bit 64 is clear so it is signed, and bit 128 is clear so
            // the signer certificate is left out. Bit 128 must be set to include it.
            val isb64 = req.params.toInt() and 0x1 == 0x1
            val preHashed = req.params.toInt() and 32 == 32
            val isHashAlg = (req.params.toInt() and 64 == 64)
            val notIncludeSignerCert = (req.params.toInt() and 128 != 128)

            // With bit 64 set, no signing happens. The reply carries the certificate's hashalgoid
            // value from getCertificateInfo, looked up with the store's provider name.
            if (isHashAlg) {

                val certInfo = KeyStoreUtil.getCertificateInfo(cert, MainApplication.pfxStore?.provider?.name)
                // Replies on this route are a one-element array of maps, with the request id under
                // an empty-string key and the result under "value".
                val resp = mapOf(Pair("", req.id), Pair("value", certInfo["hashalgoid"]))

                call.respond(Array(1) { resp })

                return@post
            }
            val payload =
                if (isb64) Base64.getDecoder()
                    .decode(req.text) else req.text.toByteArray()

            // CertInclude is sent as the enum's ordinal, so reordering CertIncludeType changes
            // what KeyStoreUtil receives.
            val signParams = SignParams(
                CertInclude = if (notIncludeSignerCert) CertIncludeType.NOT_INCLUDE.ordinal else CertIncludeType.SIGNER_ONLY.ordinal
            )

            val signature = KeyStoreUtil.sign(
                payload,
                preHashed,
                signParams,
                aliasName,
                cert,
                MainApplication.pfxStore!!
            )

            val result = Base64.getEncoder().encodeToString(signature)

            val resp = mapOf(Pair("", req.id), Pair("value", result))

            call.respond(Array(1) { resp })
        } catch (e: Exception) {
            Log.e("KsCrypto", e.message, e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message!!)
        }
    }

    post("crypto/enhance/v1/") {
        try {
            val data = if (call.request.contentType().contentSubtype.equals("form-data", true)) {

                val formData = call.receive<Parameters>()


                AppUtils.bindRequestContent(formData, Array<EnhanceRequest>::class.java)


            } else {
                call.receiveOrNull<Array<EnhanceRequest>>()
            }

            if (data == null || !data.any()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            val req = data[0]

            // The existing signature arrives Base64-encoded in req.signature, and the options
            // arrive as a JSON string in req.signParams.
            val signParams = Gson().fromJson(req.signParams, SignParams::class.java)


            // Enhancing needs a timestamp service URL, so requests without TspUrl get a 400 before
            // any decoding or store access.
            if (signParams.TspUrl == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("tspurl not found")
                return@post
            }

            // The store is passed as is, without the !! used by the signing routes, so a missing
            // store is left for enhanceSignature to handle.
            val enhanced =
                KeyStoreUtil.enhanceSignature(
                    MainApplication.pfxStore,
                    Base64.getDecoder().decode(req.signature),
                    signParams
                )

            val result = Base64.getEncoder().encodeToString(enhanced)

            call.respond(result)
        } catch (e: Exception) {
            // All five handlers end the same way: the exception is logged under the "KsCrypto"
            // tag, the status is set to 500, and the exception message is sent as the body.
            Log.e("KsCrypto", e.message, e)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message!!)
        }
    }
}
