/*
 * Stand-in for CryptoPro JCSP's CSP set-up: makes the CSP's key folder in the app's data dir and the
 * default trust store (<dataDir>/security/cacerts, BKS). CryptoPro's licensing is not modelled.
 */
package ru.CryptoPro.JCSP

import android.content.Context
import java.io.File
import java.security.KeyStore
import ru.CryptoPro.JCSP.support.BKSTrustStore

object CSPConfig {
    /** Answers 0 when the set-up worked, 2 when the CSP's folders can't be made, 6 when the trust store can't. */
    fun init(context: Context): Int {
        val keys = keysDir(context)
        if (!keys.isDirectory && !keys.mkdirs()) return 2
        return try {
            val trustStore = File(context.dataDir, "security/cacerts")
            if (!trustStore.exists()) {
                trustStore.parentFile?.mkdirs()
                val store = KeyStore.getInstance("BKS", JCSP.bouncyCastle).apply { load(null, null) }
                trustStore.outputStream().use { store.store(it, BKSTrustStore.STORAGE_PASSWORD) }
            }
            0
        } catch (e: Exception) {
            6
        }
    }

    /** The CSP's folder of key containers. */
    internal fun keysDir(context: Context) = File(context.dataDir, "cprocsp/keys")
}
