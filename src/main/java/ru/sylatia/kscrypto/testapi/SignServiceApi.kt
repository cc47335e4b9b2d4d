/*
 * Retrofit endpoints posting an empty body by default, returning the module info or signed data
 * string.
 */
package ru.sylatia.kscrypto.testapi

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SignServiceApi {
    @POST("module/info/v1/")
    suspend fun getInfo(@Body body: Any = Any()): Response<Info?>

    @POST("crypto/sign/v1/")
    suspend fun getSignDataCrypto(@Body body: Any = Any()): Response<String?>
}
