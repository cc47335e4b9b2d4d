/*
 * Drives the main screen: the UI sends MainEvent values to onEvent, and the model answers with
 * one-off UiEvent values on a shared flow and with a Compose list of certificate models. A PFX
 * upload is checked against its password on the calling thread, then saved with that password on
 * the IO dispatcher, and the saved password flow reloads the kept file later. showCertificates
 * writes the shared key store and the certificate list, and only on the main thread. The model
 * also picks a pending update APK by version and sends a test signing request to the app's own
 * local HTTPS server.
 */
package ru.sylatia.kscrypto.ui.presentation

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.security.cert.X509Certificate
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import ru.sylatia.kscrypto.MainApplication
import ru.sylatia.kscrypto.ServerService
import ru.sylatia.kscrypto.models.PfxCertModel
import ru.sylatia.kscrypto.models.SignParams
import ru.sylatia.kscrypto.models.SignRequestCrypto
import ru.sylatia.kscrypto.testapi.SignServiceApi
import ru.sylatia.kscrypto.utils.AppUtils
import ru.sylatia.kscrypto.utils.DatastoreManager
import ru.sylatia.kscrypto.utils.PfxCredentials
import ru.sylatia.kscrypto.utils.SslCredentials

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Compose snapshot list read by the screen; onEvent clears it and showCertificates adds to it,
     * both on the main thread.
     */
    val pfxCertModels = mutableStateListOf<PfxCertModel>()

    /**
     * Private mutable flow with a read-only view below. With no replay or buffer, emit waits for
     * current collectors and drops events sent while nothing collects.
     */
    private val _uiEvent = MutableSharedFlow<UiEvent>()
    val uiEvent = _uiEvent.asSharedFlow()

    /**
     * One-off commands for the UI layer, such as a toast, starting or stopping the service, or
     * opening a file picker.
     */
    sealed class UiEvent() {
        data class Toast(val message: String) : UiEvent()
        data class ShowSnackbar(
            val message: String,
            val action: String? = null,
            val string: String? = null
        ) : UiEvent()

        data class Service(val start: Boolean) : UiEvent()
        object ActivityResult : UiEvent()
    }

    /**
     * User actions fed into onEvent.
     */
    sealed class MainEvent() {
        data class OnServerClick(val start: Boolean) : MainEvent()
        object OnPfxUploadClick : MainEvent()
        data class OnPfxPasswordDialogOkClick(val text: String, val stream: InputStream) :
            MainEvent()
        object OnPfxPasswordValueRead : MainEvent()
        object OnUpdateApkSearch : MainEvent()
        data class OnTestClick(val model: PfxCertModel) : MainEvent()
    }

    /**
     * Runs on the caller's thread. Only the password check runs inline; every other branch
     * launches a coroutine in viewModelScope.
     */
    fun onEvent(event: MainEvent) {
        when (event) {
            is MainEvent.OnServerClick -> {
                viewModelScope.launch {
                    sendUiEvent(UiEvent.Service(event.start))
                }
            }

            is MainEvent.OnPfxUploadClick -> {
                viewModelScope.launch {
                    sendUiEvent(UiEvent.ActivityResult)
                }
            }

            is MainEvent.OnPfxPasswordDialogOkClick -> {
                val pfxCredentials = PfxCredentials()
                val stream = BufferedInputStream(event.stream)
                // Mark the stream so it can be read again after the password check
                stream.mark(stream.available())
                // A null key store counts as a wrong password, and only a toast is sent.
                val keyStore = pfxCredentials.getKeyStore(stream, event.text)
                stream.reset()
                if (keyStore == null) {
                    viewModelScope.launch {
                        sendUiEvent(
                            UiEvent.Toast("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c")
                        )
                    }
                } else {
                    val certificatesList = pfxCredentials.certificatesList
                    println(certificatesList)
                    // Cleared before loading so the list shows only this file's certificates.
                    pfxCertModels.clear()
                    viewModelScope.launch(Dispatchers.IO) {
                        loadPfxCertificates(event.text, pfxCredentials, stream)
                    }
                }
            }

            is MainEvent.OnPfxPasswordValueRead -> {
                pfxCertModels.clear()
                viewModelScope.launch(Dispatchers.IO) {
                    // A null flow does nothing. Each emitted password reloads the kept file. The
                    // list is cleared once, so later emissions add only models not already
                    // present.
                    DatastoreManager.readPfxPasswordValue?.collect(
                        pfxPasswordCollector()
                    )
                }
            }

            is MainEvent.OnUpdateApkSearch -> {
                viewModelScope.launch(Dispatchers.IO) {
                    // A missing context, or a missing or unreadable apk folder (listFiles gives
                    // null), skips the search.
                    MainApplication.context?.get()?.let { context ->
                        File(context.filesDir?.absolutePath + "/apk").listFiles()?.let { files ->
                            if (files.isNotEmpty()) {
                                println("\u041d\u0430\u0439\u0434\u0435\u043d\u044b \u0444\u0430\u0439\u043b\u044b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f")
                                if (files.size == 1) {
                                    val version = AppUtils.getVersionNameApp(context)
                                    // A null first component means no pending version is known,
                                    // and nothing is installed.
                                    val newVersion = AppUtils.getInstallUpdateVersion(context).component1()
                                    println("$version?$newVersion")
                                    // Installs only when the running version is older and the file
                                    // is longer than one byte. For example, 1.9 against 1.10 gives
                                    // parts [1,9] and [1,10], which compare to -1, so the update
                                    // installs. Otherwise the single file is deleted.
                                    if (newVersion != null && versionNameComparator.compare(version, newVersion) < 0 && files[0].length() > 1) {
                                        withContext(Dispatchers.Main) {
                                            installUpdate(files[0])
                                        }
                                    } else {
                                        files[0].delete()
                                    }
                                } else {
                                    // Sorting ascending and then reversing puts the newest first.
                                    // For example, 1.2, 1.10 and 1.9 sort to 1.2, 1.9, 1.10 and
                                    // reverse to 1.10 first.
                                    Arrays.sort(files, apkVersionComparator)
                                    files.reverse()
                                    // Keep only the newest update file
                                    files.forEachIndexed { index, file ->
                                        if (index != 0) file.delete()
                                    }
                                    val version = AppUtils.getVersionNameApp(context)
                                    val newVersion = AppUtils.getInstallUpdateVersion(context).component1()
                                    // After the pruning above, only files[0] is left to check.
                                    if (newVersion != null && versionNameComparator.compare(version, newVersion) < 0 && files[0].length() > 1) {
                                        withContext(Dispatchers.Main) {
                                            installLatestUpdate(files[0])
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            is MainEvent.OnTestClick -> {
                // SignParams is sent as a JSON string inside the request. The certificate is
                // chosen by its hex serial with a leading "#".
                val signParams = Gson().toJson(SignParams())
                val signReqCrypto = SignRequestCrypto(
                    "0",
                    "#" + event.model.serialNumber,
                    "1", signParams, "YES", null
                )
                viewModelScope.launch(Dispatchers.IO) {
                    runTestSign(signReqCrypto)
                }
            }
        }
    }

    /**
     * Keeps the uploaded PFX file and its password, and shows the certificates of its key store.
     */
    private suspend fun loadPfxCertificates(password: String, pfxCredentials: PfxCredentials, stream: InputStream) {
        if (pfxCredentials.savePfxFile(stream)) {
            DatastoreManager.savePfxPasswordValue(password)
        }
        showCertificates(pfxCredentials)
    }

    /**
     * Loads the kept PFX file with each kept password that is read.
     */
    private fun pfxPasswordCollector() = FlowCollector<String> { password ->
        val pfxCredentials = PfxCredentials()
        // Emissions are skipped when the file is gone or the password does not open it.
        if (!pfxCredentials.pfxFile.exists()) return@FlowCollector
        pfxCredentials.pfxFile.inputStream().use { pfxCredentials.getKeyStore(it, password) } ?: return@FlowCollector
        showCertificates(pfxCredentials)
    }

    /**
     * Runs on the main thread, where a delete drops the store, so a load that ends after the file
     * was deleted keeps neither the store nor its certificates.
     */
    private suspend fun showCertificates(pfxCredentials: PfxCredentials) = withContext(Dispatchers.Main) {
        if (!pfxCredentials.pfxFile.exists()) return@withContext
        MainApplication.pfxStore = pfxCredentials.keyStore
        // Models equal to one already listed are dropped, so repeated loads of the same file add
        // no duplicates.
        pfxCertModels.addAll(pfxCredentials.certificatesList.map { it.toPfxCertModel() }.filterNot { it in pfxCertModels })
    }

    private fun X509Certificate.toPfxCertModel(): PfxCertModel {
        // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
        // leading zero byte. For example, 128 gives the bytes 00 80 before toHex.
        val serial = AppUtils.toHex(serialNumber.toByteArray())
        return PfxCertModel(
            issuer = issuerDN.name,
            subject = subjectDN.name,
            serialNumber = serial,
            description = "Владелец: ${subjectDN.name}\nИздатель: ${issuerDN.name}\n" +
                    "Серийный номер: $serial\nДействителен с $notBefore по $notAfter"
        )
    }

    /**
     * Orders version names part by part as numbers, so 1.10 comes after 1.9.
     */
    private val versionNameComparator = Comparator<String> { a, b ->
        val x = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    /**
     * Orders APK files by the version name that each of them holds.
     */
    private val apkVersionComparator = compareBy<File, String>(versionNameComparator) {
        // An APK whose info cannot be read gets "", which parses as version 0 and sorts lowest.
        getApplication<Application>().packageManager.getPackageArchiveInfo(it.path, 0)?.versionName ?: ""
    }

    private fun installUpdate(file: File) = AppUtils.installUpdateAPK(file.name)

    private fun installLatestUpdate(file: File) = installUpdate(file)

    /**
     * Signs through the app's own HTTPS server and tells the user the signature or the error.
     */
    private suspend fun runTestSign(request: SignRequestCrypto) {
        val message = try {
            val ssl = SslCredentials()
            // The client trusts through SslCredentials, so the local server's certificate is
            // checked against that trust manager.
            val client = OkHttpClient.Builder().sslSocketFactory(ssl.sslContext.socketFactory, ssl.trustManager).build()
            val api = Retrofit.Builder()
                .baseUrl("https://localhost:${ServerService.PORT}/")
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SignServiceApi::class.java)
            // The suspend call runs on the IO dispatcher chosen in onEvent.
            val response = api.getSignDataCrypto(arrayOf(request))
            // The toast text is the body first, then the error body, and then the HTTP status
            // message.
            response.body() ?: response.errorBody()?.string() ?: response.message()
        } catch (e: Exception) {
            // Any failure, from SSL setup to the network call, becomes the toast text instead of
            // escaping the coroutine.
            e.message ?: e.toString()
        }
        sendUiEvent(UiEvent.Toast(message))
    }

    /**
     * Suspends until current collectors take the event.
     */
    private suspend fun sendUiEvent(event: UiEvent) {
        _uiEvent.emit(event)
    }
}
