/*
 * Tests the main screen end to end. Each test launches the real activity through AppHost, clicks
 * and types by the labels shown, and serves the service requests that the UI makes. It then checks
 * the screen, the files the app keeps, and the static state in MainApplication and PfxCredentials.
 * That static state is reset before each test because it outlives a test, while the app's folders
 * do not.
 */
package ru.sylatia.kscrypto

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.File
import java.security.Security
import java.util.Base64
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import ru.sylatia.kscrypto.AppHost.click
import ru.sylatia.kscrypto.AppHost.launch
import ru.sylatia.kscrypto.AppHost.shows
import ru.sylatia.kscrypto.AppHost.waitFor
import ru.sylatia.kscrypto.utils.AppUtils
import ru.sylatia.kscrypto.utils.PfxCredentials

/**
 * The app's jobs J12-J19, used through the real MainComponentActivity as a user uses them.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Held across serveUntil calls, so a later stop request destroys the same service that the
     * start request created.
     */
    private var service: ServiceController<ServerService>? = null
    /**
     * Lazy, so the file is written into the current test's cache folder, and only by tests that
     * need it.
     */
    private val pfx by lazy {
        File(app.cacheDir, "test-gost.pfx").apply { writeBytes(resource("test-gost.pfx")) }
    }

    @Before
    fun grantStorage() {
        MainApplication.pfxStore = null
        PfxCredentials.isPfxExistsLD.value = false
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun finish() {
        service?.destroy()
        AppHost.finish()
    }

    /**
     * Reads from the root of the test classpath and throws if the resource is absent.
     */
    private fun resource(name: String) = MainScreenTest::class.java.getResourceAsStream("/$name")!!.readBytes()

    /**
     * Service requests are served on every poll, because a click only asks Android for the
     * service, and the status shown follows the service's running state.
     */
    private fun serveUntil(text: String) = waitFor(text) {
        service = AppHost.serveServiceRequests(service)
        shows(text)
    }

    private fun uploadPfx(password: String = AppHost.PFX_PASSWORD) = AppHost.uploadPfx(pfx, password)

    /**
     * Waits for the list row of the test PFX's key certificate, which is labelled with its serial
     * after a '#'.
     */
    private fun listShowsTheCertificate() = waitFor("the certificate") { shows("#${ServerRoutesTest.SERIAL}") }

    @Test
    fun roundButtonStartsAndStopsTheServer() {
        launch()
        assertTrue(shows("Остановлен"))
        click("Старт")
        serveUntil("Запущен")
        // The home route answers, which shows that the server is reachable and not only that the
        // label changed.
        assertEquals(200 to "KSCrypto v.1.01", AppHost.call(""))
        click("Стоп")
        serveUntil("Остановлен")
        // The stop request was served, so finish has no controller left to destroy.
        assertNull(service)
    }

    @Test
    fun deepLinkStartsTheServer() {
        val controller = launch(Intent(Intent.ACTION_VIEW, AppHost.DEEP_LINK))
        serveUntil("Запущен")
        click("Стоп")
        serveUntil("Остановлен")
        // A second deep link, delivered to the running activity through onNewIntent, starts the
        // server again.
        controller.newIntent(Intent(Intent.ACTION_VIEW, AppHost.DEEP_LINK))
        serveUntil("Запущен")
    }

    @Test
    fun uploadedPfxIsListedAndKept() {
        launch()
        // A pick that is cancelled: the file is opened once while the password is typed, and closed
        class Picked : ByteArrayInputStream(pfx.readBytes()) { var closed = false; override fun close() { closed = true } }
        val opened = mutableListOf<Picked>()
        val picked = Uri.parse("content://files/test-gost.pfx")
        // Every open of the URI creates a new stream and records it, so the test can count the
        // opens and see whether the stream was closed.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { Picked().also(opened::add) }
        click("Загрузить")
        AppHost.pickFile(picked)
        // The second typing must not reopen the file, which single() checks below.
        AppHost.type("1234")
        AppHost.type("12345")
        click("Отмена")
        assertTrue(opened.single().closed)
        uploadPfx()
        listShowsTheCertificate()
        // The upload is kept as the app's own PFX file and is loaded into the static key store.
        assertTrue(PfxCredentials().pfxFile.exists())
        assertNotNull(MainApplication.pfxStore)
    }

    @Test
    fun wrongPasswordIsTold() {
        launch()
        uploadPfx("wrong")
        waitFor("the message") { shows("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c") }
        // A wrong password leaves neither a listed certificate nor a kept PFX file.
        assertFalse(shows("#${ServerRoutesTest.SERIAL}"))
        assertFalse(PfxCredentials().pfxFile.exists())
    }

    @Test
    fun keptPfxIsListedAgainOnALaterStart() {
        val first = launch()
        uploadPfx()
        listShowsTheCertificate()
        // Closing the first activity and clearing the static key store makes the second launch
        // depend on the kept file alone.
        first.close()
        MainApplication.pfxStore = null
        launch()
        listShowsTheCertificate()
        assertNotNull(MainApplication.pfxStore)
    }

    @Test
    fun deletedPfxEmptiesTheList() {
        launch()
        click("Старт")
        serveUntil("Запущен")
        uploadPfx()
        listShowsTheCertificate()
        click("Удалить")
        click("Отмена")
        assertTrue(PfxCredentials().pfxFile.exists())
        click("Удалить")
        assertTrue(shows("Сертификат будет удалён!"))
        click("ОК")
        waitFor("an empty list") { !shows("#${ServerRoutesTest.SERIAL}") }
        assertFalse(PfxCredentials().pfxFile.exists())
        // With no key store left, the selection route answers an empty list rather than an error.
        assertEquals(200 to "[]", AppHost.call("crypto/selectcertificate/v1/", "[{}]"))
    }

    @Test
    fun testButtonSignsThroughTheAppsOwnServer() {
        launch()
        click("Старт")
        serveUntil("Запущен")
        uploadPfx()
        listShowsTheCertificate()
        click("Подробнее")
        assertTrue(shows("Владелец: CN=Test User"))
        click("Тест")
        var signature: ByteArray? = null
        waitFor("the signature") {
            // Takes the first text that decodes as Base64 to more than 100 bytes, so short texts
            // that happen to decode are skipped.
            signature = AppHost.texts().firstNotNullOfOrNull { runCatching { Base64.getDecoder().decode(it) }.getOrNull()?.takeIf { it.size > 100 } }
            signature != null
        }
        // The app asks for "YES" with b64 "1": the server signs its Base64 decoding.
        val signed = CMSSignedData(CMSProcessableByteArray(Base64.getDecoder().decode("YES")), signature)
        val signer = signed.signerInfos.signers.single()
        val holder = signed.certificates.getMatches(null).single() as org.bouncycastle.cert.X509CertificateHolder
        // Verification uses the certificate carried inside the signature itself.
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().setProvider(ServerRoutesTest.BC).build(holder)))
    }

    /**
     * Puts an APK from the test resources into the update file location and allows the app to ask
     * for package installs.
     */
    private fun updateApk(version: String) {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        File(app.filesDir, "apk/kscrypto-update.apk").apply { parentFile!!.mkdirs() }.writeBytes(resource("kscrypto-$version.apk"))
    }

    @Test
    fun updateOffersANewerApkToTheInstaller() {
        val controller = launch()
        updateApk("1.02")
        // This starts the activity with the 'update' extra; the test finds that intent and hands
        // it to the running activity itself.
        AppUtils.bringToFrontForUpdate(app)
        controller.newIntent(generateSequence { shadowOf(app).nextStartedActivity }.first { it.hasExtra("update") })
        var install: Intent? = null
        waitFor("the installer") {
            install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // The installer receives a content URI for the update file, typed as a package archive.
        assertEquals("content://ru.sylatia.kscrypto.provider/apk/kscrypto-update.apk", install!!.data.toString())
        assertEquals("application/vnd.android.package-archive", install!!.type)
    }

    @Test
    fun updateRemovesAnOlderApk() {
        updateApk("0.9")
        launch()
        // An APK older than the installed app is deleted, and no installer is asked for.
        waitFor("the older APK removed") { !File(app.filesDir, "apk/kscrypto-update.apk").exists() }
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun updateComparesVersionNamesPartByPart() {
        // The installed version is 1.9 and the update is 1.10. As text, 1.10 sorts before 1.9, but
        // part by part 10 is greater than 9, so the installer is asked only when the parts are
        // compared as numbers.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9"
        val installerAsked = { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW } }
        updateApk("1.10")
        launch()
        waitFor("the installer", condition = installerAsked)
        // Two update files: the one with the newest version name stays and is offered
        File(app.filesDir, "apk/kscrypto-older.apk").writeBytes(resource("kscrypto-1.9.apk"))
        launch()
        waitFor("the installer", condition = installerAsked)
        // The 1.9 file was deleted, so the 1.10 file stayed and was offered.
        assertFalse(File(app.filesDir, "apk/kscrypto-older.apk").exists())
    }

    @Test
    fun startUpSetsUpTheCryptoAndAsksForPermissions() {
        // Storage denied and installs not allowed make the first launch ask for storage, the
        // overlay setting and unknown app sources.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = launch().get()
        assertNotNull(Security.getProvider("JCSP"))
        assertTrue(File(app.dataDir, "cprocsp/keys/kscrypto.000/name.key").exists())
        assertEquals(File(app.dataDir, "security/cacerts").path, System.getProperty("javax.net.ssl.trustStore"))
        assertTrue(File(System.getProperty("javax.net.ssl.trustStore")).exists())
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertTrue(asked.containsAll(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)))
        // Without storage no BKS key store is made; after the permission is granted and the app is
        // launched again, it is.
        assertFalse(File(app.filesDir, "keystore.bks").exists())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launch()
        assertTrue(File(app.filesDir, "keystore.bks").exists())
    }

    @Test
    fun failedCspInitIsTold() {
        // A plain file in the place of the CSP folder makes the setup fail, and the app reports
        // that in an alert.
        File(app.dataDir, "cprocsp").writeText("not a folder")
        launch()
        assertEquals("Couldn't create CSP infrastructure.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
