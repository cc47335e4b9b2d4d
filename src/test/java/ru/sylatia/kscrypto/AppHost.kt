/*
 * Plays the device and the user for Robolectric tests. launch builds and sets up
 * MainComponentActivity. idle and waitFor run the main looper and lay Compose out. The semantics
 * helpers read, click and type across the activity and any dialogs showing over it.
 * serveServiceRequests turns the app's start and stop requests into a ServerService controller,
 * which the caller keeps and passes back. call talks HTTPS to that server, and finish closes every
 * launched activity after a test.
 */
package ru.sylatia.kscrypto

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.core.view.children
import java.io.File
import java.security.Security
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import ru.sylatia.kscrypto.ui.presentation.MainComponentActivity
import ru.sylatia.kscrypto.utils.SslCredentials

/**
 * The host's part, as Android does it, and a user's hands: builds the app's activity, creates the services
 * that the app asks for, and reads and clicks the Compose UI through its semantics tree.
 */
object AppHost {
    const val PFX_PASSWORD = "12345678"
    val DEEP_LINK: Uri = Uri.parse("kscrypto://start?https=1&port=8443")

    /** Android has BouncyCastle and BKS as its default key store type. */
    fun setUpSecurity() {
        // The provider is added only once, because all tests in the process share the provider
        // list.
        if (Security.getProvider("BC") == null) Security.addProvider(BouncyCastleProvider())
        Security.setProperty("keystore.type", "BKS")
    }

    /** The activity on screen: the one launched last. */
    lateinit var activity: MainComponentActivity
    /**
     * Holds every controller launched since the last finish, so that finish closes all of them,
     * not only the one in activity.
     */
    private val launched = mutableListOf<ActivityController<MainComponentActivity>>()

    fun launch(intent: Intent? = null): ActivityController<MainComponentActivity> {
        setUpSecurity()
        // setup runs the activity through create, start, resume and visible, so its UI exists
        // before the first idle.
        return Robolectric.buildActivity(MainComponentActivity::class.java, intent).setup().also {
            launched += it
            activity = it.get()
            idle()
        }
    }

    /** Closes the activities, so that no frame of theirs is left pending when the test ends. */
    fun finish() {
        launched.forEach { it.close() }
        launched.clear()
        // FileProvider keeps its folders for the process, while each test's app has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        idle()
    }

    /** Runs the app's main thread for [millis], then lays Compose out, as the next frame's draw would. */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Before any launch there is no activity and so no window to lay out.
        // measureAndLayoutForTest applies pending Compose changes, so the semantics tree reads
        // current.
        if (::activity.isInitialized) windows().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
    }

    /** Idles the app until [condition] holds, as a user waits for the screen. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            // The check comes before each idle, so a condition that already holds returns at once,
            // and a timeout fails with the texts on screen.
            check(System.currentTimeMillis() < end) { "Waited in vain for $what; the screen shows ${texts()}" }
            idle()
            // The real sleep gives work on background threads wall-clock time between polls.
            Thread.sleep(20)
        }
    }

    /** Creates the service that the app asked Android to start, or destroys the one it asked to stop. */
    fun serveServiceRequests(running: ServiceController<ServerService>?): ServiceController<ServerService>? {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // A start request is served only when no service is held; create followed by startCommand
        // is how Android starts a service.
        application.nextStartedService?.takeIf { running == null }?.let { intent ->
            return Robolectric.buildService(ServerService::class.java, intent).create().startCommand(0, 1)
        }
        // A stop request destroys the held service, if there is one, and answers null, which the
        // caller must store as its new state.
        application.nextStoppedService?.let {
            running?.destroy()
            return null
        }
        return running
    }

    /**
     * Walks the view tree depth-first and collects every Compose root, since a window can nest
     * several of them.
     */
    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> view.children.flatMap { roots(it) }.toList()
        else -> emptyList()
    }

    /** The activity's window, then the dialogs shown over it. */
    private fun windows() = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * Uses the unmerged tree, so each text and description sits on its own node instead of being
     * merged into its clickable parent.
     */
    fun nodes(): List<SemanticsNode> = windows().flatMap(::roots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    /**
     * Joins a node's texts and content descriptions with spaces; a node with neither gives an
     * empty string, which texts filters out.
     */
    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
                config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.label() }.filter(String::isNotEmpty)

    fun shows(text: String) = texts().any { text in it }

    /** Clicks the control that carries [label] as its text or description. */
    fun click(label: String) {
        // Needs an exact label match, then takes the nearest node up the parent chain, starting at
        // the match itself, that has an OnClick action.
        var node: SemanticsNode? = nodes().firstOrNull { it.label() == label } ?: error("No $label on ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [text] into the text field on screen. */
    fun type(text: String) {
        // Takes the first node that has SetText, so on a screen with several fields it always
        // types into the first one found.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Delivers [uri] to the app's file picker, as a user picks that file. */
    fun pickFile(uri: Uri) {
        // Drains the queue of activities started for a result until it reaches a GET_CONTENT
        // request, dropping the ones before it; first throws if none is queued.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Answers that very request, so the result callback the app registered receives the URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Uploads [pfx] with [password] through the upload button, the file picker and the password dialog. */
    fun uploadPfx(pfx: File, password: String) {
        click("Загрузить")
        pickFile(Uri.fromFile(pfx))
        type(password)
        click("ОК")
    }

    /**
     * Built on first use and then reused. It uses the same SslCredentials as the server, so the
     * server's certificate is accepted.
     */
    private val https by lazy {
        val ssl = SslCredentials()
        OkHttpClient.Builder().sslSocketFactory(ssl.sslContext.socketFactory, ssl.trustManager).build()
    }

    /** Calls the app's server as a web page does; answers the status and the body. */
    fun call(path: String, json: String? = null): Pair<Int, String> =
        call(path, json?.toRequestBody("application/json".toMediaType()))

    fun call(path: String, body: RequestBody?): Pair<Int, String> {
        // A non-null body makes the request a POST; otherwise it is a GET.
        val request = Request.Builder().url("https://localhost:${ServerService.PORT}/$path")
            .apply { body?.let { post(it) } }.build()
        // Reads the whole body as a string, and use closes the response.
        return https.newCall(request).execute().use { it.code to it.body!!.string() }
    }
}
