/*
 * Holds process-wide state in a companion object: a weak handle to the application, set in
 * onCreate, and the key store that the server's routes sign with.
 */
package ru.sylatia.kscrypto

import android.app.Application
import android.content.Context
import java.lang.ref.WeakReference
import java.security.KeyStore

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = WeakReference(this)
    }

    companion object {
        var context: WeakReference<Context>? = null

        /**
         * The PFXSTORE of the uploaded PFX, which the server's routes sign with.
         */
        var pfxStore: KeyStore? = null
    }
}
