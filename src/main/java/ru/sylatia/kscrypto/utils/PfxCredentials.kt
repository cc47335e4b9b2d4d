/*
 * Loads a PFX container through the JCSP provider, lists its X.509 certificates, and manages a
 * copy of the file in the app's files directory. savePfxFile copies a picked stream into that
 * file, and the existence and delete methods publish whether it is present through the shared
 * isPfxExistsLD. getKeyStore stores the loaded store in keyStore, which certificatesList reads
 * only once, so it must succeed before that list is first read. The intent property builds the
 * picker for choosing the file.
 */
package ru.sylatia.kscrypto.utils

import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import ru.CryptoPro.JCSP.exception.WrongPasswordException
import ru.sylatia.kscrypto.MainApplication

class PfxCredentials {

    var keyStore: KeyStore? = null

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class
    )
    /**
     * Returns null only for a wrong password; other load failures propagate as the declared
     * exceptions, leaving keyStore unchanged.
     */
    fun getKeyStore(stream: InputStream, password: String): KeyStore? {
        try {
            val keyStore = KeyStore.getInstance("PFXSTORE", "JCSP")
            val jcspPassword: CharArray = password.toCharArray()
            keyStore.load(stream, jcspPassword)
            this.keyStore = keyStore
        } catch (e: WrongPasswordException) {
            e.printStackTrace()
            return null
        }
        // This reads the property, which the try block has just set to the loaded store.
        return keyStore
    }


    /**
     * Computed once, on first access; reading it before a successful getKeyStore caches an empty
     * list for this instance.
     */
    val certificatesList: List<X509Certificate> by lazy { getCertificates() }

    private fun getCertificates(): List<X509Certificate> {
        val certificates = mutableListOf<X509Certificate>()

        this.keyStore?.let { keyStore ->
            val enumeration = keyStore.aliases()
            while (enumeration.hasMoreElements()) {
                val alias = enumeration.nextElement()

                val keyEntry = keyStore.isKeyEntry(alias) // проверяет, что это запись ключа
                val certificateEntry = keyStore.isCertificateEntry(alias) // проверяет что это сертификат а не запись ключа
                println(keyEntry)
                println(certificateEntry)
                // Aliases with no certificate yield null and are skipped.
                val cert = keyStore.getCertificate(alias) as X509Certificate?
                cert?.apply {
                    certificates.add(this)
                    val name = subjectDN.name
                    println(name)
                }
            }
        }
        return certificates
    }


    /**
     * Rebuilt on each access; with a null context the parent is null, so the path is just the
     * relative file name.
     */
    val pfxFile: File
        get() = File(MainApplication.context?.get()?.filesDir, fileName)

    fun isPfxFileExists(): Boolean {
        val exists = pfxFile.exists()
        // Uses value rather than postValue, so callers must be on the main thread.
        isPfxExistsLD.value = exists
        return exists
    }

    fun pfxFileDelete(): Boolean {
        pfxFile.delete()
        isPfxExistsLD.value = false
        return true
    }

    fun savePfxFile(inputStream: InputStream): Boolean {
        return try {
            // Opening the output creates or truncates the file before the emptiness check, which
            // is why the empty branch deletes it.
            val outputStream = FileOutputStream(pfxFile)
            if (inputStream.available() == 0) {
                // empty stream: nothing to save
                inputStream.close()
                pfxFile.delete()
                isPfxExistsLD.postValue(false)
                return false
            } else {
                val buffer = ByteArray(4 * 1024)

                var read: Int
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while (inputStream.read(buffer).also { read = it } > 0) {
                    outputStream.write(buffer, 0, read)
                }
                inputStream.close()
                outputStream.close()
                // postValue lets this method run off the main thread.
                isPfxExistsLD.postValue(true)
                return true
            }
        } catch (e: IOException) {
            println("exception : ${e.message}")
            e.printStackTrace()
            pfxFile.delete()
            isPfxExistsLD.postValue(false)
            return false
        }
    }

    val intent: Intent
        get() {
            val intent: Intent
            // A case-insensitive manufacturer match selects a vendor-specific picker action;
            // otherwise a standard openable, local-only request is filtered to the PKCS#12 MIME
            // type.
            if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                intent = Intent("com.sec.android.app.myfiles.PICK_DATA")
                intent.putExtra("CONTENT_TYPE", "application/x-pkcs12")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
            } else {
                val mimeTypes = arrayOf(
                    "application/x-pkcs12"
                )
                intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "application/x-pkcs12"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
            return intent
        }

    companion object {
        const val fileName = "keystore.pfx"

        /**
         * Kept in the companion, so every instance shares this one LiveData.
         */
        var isPfxExistsLD: MutableLiveData<Boolean> = MutableLiveData(false)

    }
}
