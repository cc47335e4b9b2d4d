package ru.sylatia.kscrypto.utils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import ru.sylatia.kscrypto.MainApplication
import ru.sylatia.kscrypto.R

/**
 * Provides the keystore, trust managers and SSL context, preferring the saved keystore file over
 * the bundled raw resource.
 */
class SslCredentials() {

    private companion object {
        /**
         * Alias of certificate in keystore file
         */
        @Deprecated("")
        const val ALIAS: String = "kscrypto"

        /**
         * Password for keystore file
         */
        @Deprecated("")
        const val PASSWORD = "password"
    }

    /**
     * Saved *.bks certificate
     * @return File
     */
    val keyStoreFile: File
        get() = File(MainApplication.context?.get()?.filesDir, "keystore.bks")

    /**
     * Loads the saved keystore file, falling back to the bundled raw resource when the file is missing
     *
     * @return The keystore containing the SSL certificates
     */
    val keyStore: KeyStore
        get() {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            try {
                // Only a missing file falls back to the resource; an existing file that cannot be
                // read or opened throws. The store is opened with keyPassword, which equals
                // keyStorePassword.
                keyStoreFile.inputStream().use { stream -> keyStore.load(stream, keyPassword.toCharArray()) }
            } catch (e: FileNotFoundException) {
                // With no context the stream is null, and KeyStore.load with a null stream yields
                // an empty keystore.
                MainApplication.context?.get()?.resources?.openRawResource(R.raw.keystore).use { stream ->
                    keyStore.load(
                        stream,
                        keyPassword.toCharArray()
                    )
                }
            }
            return keyStore
        }


    /**
     * Copies the bundled keystore into keyStoreFile, overwriting any earlier copy. Returns false
     * when there is no context or the copy fails.
     */
    fun saveCertFile(): Boolean {
        try {
            val input  = MainApplication.context?.get()?.resources?.openRawResource(R.raw.keystore) ?: return false
            val output = FileOutputStream(keyStoreFile)
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream.
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
            input.close()
            output.close()
        } catch (e: IOException) {
            println("exception : ${e.message}")
            return false
        }
        return true
    }


    val keyAlias: String
        get() {
            return "kscrypto"
        }

    val keyPassword: String
        get() {
            return "password"
        }

    val keyStorePassword: String
        get() {
            return "password"
        }


    /**
     * Instance of [javax.net.ssl.TrustManagerFactory]
     *
     * @return The trust manager factory
     */
    val trustManagerFactory: TrustManagerFactory?
        get() {
            // Each access builds a new factory and reloads the keystore.
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(keyStore)
            return factory
        }

    /**
     * Trust manager built from a certificate inside the keyStore resource
     *
     * @return The first X509 trust manager of the trust manager factory
     */
    val trustManager: X509TrustManager
        get() = trustManagerFactory?.trustManagers?.first { it is X509TrustManager } as X509TrustManager

    /**
     * @return A SSL context using the certificate inside the keyStore resource
     * @throws java.security.KeyManagementException
     * @throws java.security.NoSuchAlgorithmException
     */
    @get:Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    val sslContext: SSLContext
        get() {
            val sslContext = SSLContext.getInstance("SSL")
            // Null key managers send no client certificate; a null random source uses the default.
            sslContext.init(null, trustManagerFactory?.trustManagers, null)
            return sslContext
        }

}
