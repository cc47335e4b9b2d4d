/*
 * A runner for manual use. Its one long test launches the app through the deep link beside a TSP
 * server, optionally uploads a PFX, and then keeps serving start and stop requests and idling the
 * main thread until time runs out. During that time the app's HTTPS server can be reached from
 * outside.
 */
package ru.sylatia.kscrypto

import android.Manifest
import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tsp.TspServer

/**
 * Starts the app under Robolectric, as Android would on a tap of its deep link, and keeps it alive for
 * -Dlaunch.seconds (600), so that its server can be used from another shell. With -Dlaunch.pfx and
 * -Dlaunch.password it uploads that PFX through the file picker and the password dialog. The TSP
 * stand-in runs beside it on -Dtsp.port (8778). Not part of the test run:
 *   mvn -q test -Dtest=AppLauncher -Dlaunch.pfx=src/test/resources/test-gost.pfx -Dlaunch.password=12345678
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        // With storage granted, startup creates its key store instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TspServer.start(Integer.getInteger("tsp.port", 8778)).use { tsp ->
            AppHost.launch(Intent(Intent.ACTION_VIEW, AppHost.DEEP_LINK))
            // The deep link asks Android to start the service, and this call creates it.
            var service = AppHost.serveServiceRequests(null)
            System.getProperty("launch.pfx")?.let { pfx ->
                AppHost.uploadPfx(File(pfx), System.getProperty("launch.password", ""))
                AppHost.waitFor("the PFX to load") { MainApplication.pfxStore != null }
            }
            println("KSCrypto serves https://localhost:${ServerService.PORT}/ ; the TSP stand-in ${tsp.url}")
            // Seconds are turned into milliseconds as a Long, so a large launch.seconds does not
            // overflow an Int.
            val end = System.currentTimeMillis() + Integer.getInteger("launch.seconds", 600) * 1000L
            while (System.currentTimeMillis() < end) {
                // Requests are served on every pass, because the app's UI can stop and restart the
                // server while the runner waits.
                service = AppHost.serveServiceRequests(service)
                AppHost.idle()
                Thread.sleep(50)
            }
            service?.destroy()
            AppHost.finish()
        }
    }
}
