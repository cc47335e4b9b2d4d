/*
 * Runs one embedded Netty HTTPS server, bound to loopback, from the first start command until the
 * service is destroyed. Its TLS material comes from SslCredentials, and request and response
 * bodies are converted with Gson. Its routing is made of the home, info, certificates and sign
 * route groups. isRunningLD tells observers whether a server is up, and it is changed together
 * with the server field in onStartCommand and onDestroy.
 */
package ru.sylatia.kscrypto

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import io.ktor.serialization.gson.gson
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import ru.sylatia.kscrypto.utils.SslCredentials

/**
 * Runs the HTTPS server of the routes on this machine's loopback while the service is started.
 */
class ServerService : Service() {
    private var server: EmbeddedServer<*, *>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start command finds the server already set and only answers START_STICKY, so
        // at most one server ever holds the port.
        if (server == null) {
            val ssl = SslCredentials()
            server = embeddedServer(Netty, configure = {
                sslConnector(ssl.keyStore, ssl.keyAlias, { ssl.keyStorePassword.toCharArray() }, { ssl.keyPassword.toCharArray() }) {
                    host = "127.0.0.1"
                    port = PORT
                }
            }) {
                install(ContentNegotiation) { gson() }
                routing {
                    homeRoute()
                    infoRoute()
                    certificatesRoute()
                    signRoute()
                }
            }.start(wait = false)
            isRunningLD.value = true
        }
        return START_STICKY
    }

    override fun onDestroy() {
        server?.stop(100, 1000)
        server = null
        isRunningLD.value = false
        super.onDestroy()
    }

    companion object {
        const val PORT = 8443

        val isRunningLD = MutableLiveData(false)
    }
}
