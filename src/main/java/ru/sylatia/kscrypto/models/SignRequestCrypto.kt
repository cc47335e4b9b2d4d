package ru.sylatia.kscrypto.models

import kotlinx.serialization.Serializable

@Serializable
data class SignRequestCrypto(
    var id: String?,
    var cert: String?,
    var b64: String?,
    var signParams: String?,
    var data: String?,
    var hash: String?,
) {
    // The data is Base64 when b64 is "1" or "true" (any case)
    fun isb64(): Boolean {
        // Null or any other text, such as "yes" or " 1", means the data is not Base64.
        return b64 != null && (b64.equals("1") || b64.equals("true",true))
    }
}
