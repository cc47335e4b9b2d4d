/*
 * Registers three POST endpoints on a Ktor route. Each reads an array of request models, uses only
 * its first element, and answers with certificate info or a digest. A form-data body is bound
 * through AppUtils.bindRequestContent, and any other body is deserialized by Ktor directly. Both
 * certificate endpoints query MainApplication.pfxStore through KeyStoreUtil.loadCertificatesInfo,
 * while the hash endpoint first maps an algorithm OID to a digest name. Errors become 400
 * responses for the certificate endpoints and 500 for hashing.
 */
@file:Suppress("DEPRECATION_ERROR")

package ru.sylatia.kscrypto

import android.util.Log
import com.google.gson.Gson
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveOrNull
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.Base64
import ru.sylatia.kscrypto.models.CertSelectRequest
import ru.sylatia.kscrypto.models.CertsParseRequest
import ru.sylatia.kscrypto.models.HashRequest
import ru.sylatia.kscrypto.utils.AppUtils
import ru.sylatia.kscrypto.utils.KeyStoreUtil

fun Route.certificatesRoute() {

    post("/crypto/selectcertificate/v1/") {
        try {
            // The subtype check ignores case, so "Form-Data" also takes the binding path. Any
            // other type, JSON included, goes to receiveOrNull, which can yield null.
            val certSelectRequests = when (call.request.contentType().contentSubtype.equals("form-data", true)) {
                false -> call.receiveOrNull<Array<CertSelectRequest>>()
                true -> AppUtils.bindRequestContent(call.receive(), Array<CertSelectRequest>::class.java)
            }
            // This check covers both a null body and an empty array, which keeps the [0] access
            // below in bounds.
            if(certSelectRequests.isNullOrEmpty()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }
            // A missing serial passes null instead of a one-element array, so only the first
            // request's params guide the selection.
            val results = KeyStoreUtil.loadCertificatesInfo(MainApplication.pfxStore, certSelectRequests[0].serial?.let{arrayOf<String?>(it)}, null, certSelectRequests.get(0).params)
            call.respond(ArrayList(results))
        } catch (e: Throwable) {
            call.respond(HttpStatusCode.BadRequest, e)
        }
    }

    post("/crypto/cert/parse/v1/") {
        try {
            val certsParseRequests = when (call.request.contentType().contentSubtype.equals("form-data", true)) {
                false -> call.receiveOrNull<Array<CertsParseRequest>>()
                true -> AppUtils.bindRequestContent(call.receive(), Array<CertsParseRequest>::class.java)
            }
            if (certsParseRequests.isNullOrEmpty()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }
            // certs holds a JSON array of strings, and the UTF-8 bytes of each string are
            // Base64-encoded, so "AB" becomes "QUI=".
            val certs = Gson().fromJson(certsParseRequests[0].certs, Array<String>::class.java).map{ b64Certificate -> Base64.getEncoder().encodeToString(b64Certificate.toByteArray(charset = Charsets.UTF_8))}
            if(certs.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }
            val certNotFilter = certs.toTypedArray<String?>()
            val results = KeyStoreUtil.loadCertificatesInfo(MainApplication.pfxStore, certNotFilter, null, certsParseRequests.get(0).params)
            // Entries that carry a "filterreason" value are dropped, and only unmarked entries are
            // returned.
            val filteredResults = results.filter { it.get("filterreason") == null }
            call.respond(ArrayList(filteredResults))
        } catch (t: Throwable) {
            call.respond(HttpStatusCode.BadRequest, t)
        }
    }

    post("/crypto/hash/v1/") {
        try {
            val hashRequests = when (call.request.contentType().contentSubtype.equals("form-data", true)) {
                false -> call.receiveOrNull<Array<HashRequest>>()
                true -> AppUtils.bindRequestContent<Array<HashRequest>>(call.receive(), Array<HashRequest>::class.java)
            }

            if(hashRequests.isNullOrEmpty()) {
                call.respond(HttpStatusCode.BadRequest)
                return@post
            }

            val hashRequest = hashRequests.get(0);
            val digestName = KeyStoreUtil.getDigestAlgNameByOID(hashRequest.algoid);
            // An OID that KeyStoreUtil cannot map ends here with 400 and a text message, before
            // any data is hashed.
            if(digestName == null) {
                call.respond(HttpStatusCode.BadRequest, "Не найден алгоритм Хэширования");
                return@post;
            }

            var data : ByteArray;
            // Only the exact string "1" selects Base64 decoding. Any other flag hashes the UTF-8
            // bytes of the text as given.
            if(hashRequest.b64.equals("1"))
                data = Base64.getDecoder().decode(hashRequest.data);
            else
                data = hashRequest.data.toByteArray();

            val digestValue: ByteArray = KeyStoreUtil.digest(data, digestName);
            // The raw digest bytes are returned as a Base64 string.
            call.respond(Base64.getEncoder().encodeToString(digestValue))
        }
        catch (e: Exception) {
            Log.e("KsCrypto", e.message, e);
            call.respond(HttpStatusCode.InternalServerError, e.message!!);
        }
    }

}
