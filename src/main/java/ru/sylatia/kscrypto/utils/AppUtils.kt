/*
 * Android helpers in one singleton: process and device facts read once, app name and version
 * lookups, running process and service checks, hex encoding, and an update flow. The update flow
 * works on APKs kept under filesDir/apk. getInstallUpdateVersion reads the version of the fixed
 * file kscrypto-update.apk there, and installUpdateAPK hands a named file from that folder to the
 * system installer through uriFromFile's FileProvider URI. bringToFrontForUpdate reopens
 * MainComponentActivity with an update flag set.
 */
package ru.sylatia.kscrypto.utils

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Process
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.gson.Gson
import io.ktor.http.Parameters
import java.io.File
import okhttp3.internal.and
import org.bouncycastle.asn1.DEROctetString
import ru.sylatia.kscrypto.MainApplication
import ru.sylatia.kscrypto.R
import ru.sylatia.kscrypto.ui.presentation.MainComponentActivity

object AppUtils {
    /**
     * Set once when the object is first used, so they reflect this process and device, e.g. device
     * "Maker Model".
     */
    val pid = Process.myPid()
    val device: String = Build.MANUFACTURER + " " + Build.MODEL
    val osVersion: String = Build.VERSION.RELEASE

    /**
     * Keeps only the first value of each parameter name, then round-trips the map through JSON
     * into classOfT, an array whose one element is the form; null parameters give null.
     */
    fun <T> bindRequestContent(bodyParams: Parameters?, classOfT: Class<T>?): T? {
        return if (bodyParams != null) {
            val map: MutableMap<String, String?> = emptyMap<String, String?>().toMutableMap()
            for (key in bodyParams.names()) {
                map[key] = bodyParams[key]
            }
            val json: String = Gson().toJson(listOf(map))
            return Gson().fromJson(json, classOfT)
        } else null
    }

    /**
     * A null context, a null versionName or an unknown package all give an empty string.
     */
    fun getApplicationVersion(context: Context?): String {
        return try {
            context?.let {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return ""
        }
    }

    fun getApplicationName(context: Context?): String {
        val res: Resources? = context?.resources
        res?.let {
            return res.getString(R.string.app_name)
        }
        return ""
    }

    /**
     * Null in gives null; otherwise returns the text form BouncyCastle gives the wrapped octets.
     */
    fun decodeKey(bytes: ByteArray?): String? {
        if (bytes == null) return null
        return DEROctetString(bytes).toString()

    }

    /**
     * Matches this app's package name ignoring case; gives 0 when no running process matches.
     */
    fun getPid(context: Context?): Int {
        val manager: ActivityManager? =
            context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process: ActivityManager.RunningAppProcessInfo in manager?.runningAppProcesses!!) {
            if (process.processName.equals(context.packageName, true)) {
                return process.pid
            }
        }
        return 0
    }

    /**
     * Compares class names only; Integer.MAX_VALUE asks for the full list of running services.
     */
    fun isServiceRunning(context: Context?, serviceClass: Class<*>): Boolean {
        val manager: ActivityManager? =
            context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service: ActivityManager.RunningServiceInfo in manager!!.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.className == serviceClass.name) {
                return true
            }
        }
        return false
    }

    fun bringToFront(context: Context) {
        val intent = Intent(context, MainComponentActivity::class.java)
        // NEW_TASK lets a non-Activity context start it; REORDER_TO_FRONT raises an existing
        // instance instead of stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        ContextCompat.startActivity(context, intent, null)
    }

    fun bringToFrontForUpdate(context: Context) {
        val intent = Intent(context, MainComponentActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        // Boolean extra "update" set to true lets the activity tell this launch apart from
        // bringToFront.
        intent.putExtra("update", true)
        ContextCompat.startActivity(context, intent, null)
    }

    private val HEX_DIGITS: CharArray =
        "0123456789ABCDEF".toCharArray()

    fun toHex(data: ByteArray): String {
        // Two hex characters per byte, so 3 bytes give 6 characters.
        val result = CharArray(data.size shl 1)
        var resultIndex = 0
        val digits = HEX_DIGITS

        for (b in data) {
            // The private shr widens the byte with sign, so the mask is needed. For 0xAB (-85),
            // -85 shr 4 is -6, and -6 and 0x0f is 10, giving 'A'.
            result[resultIndex++] = digits[b shr 4 and 0x0f]
            // The imported Byte.and keeps the low nibble: -85 and 0x0f is 11, giving 'B', so 0xAB
            // becomes "AB".
            result[resultIndex++] = digits[b and 0x0f]
        }

        return String(result)
    }

    /**
     * Non-null context variant; unknown package or null versionName give an empty string.
     */
    fun getVersionNameApp(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    fun installUpdateAPK(nameFile: String) {
        val path = "${MainApplication.context?.get()?.filesDir?.absolutePath}/apk"
        val fileDest = File(path, nameFile)
        val context = MainApplication.context?.get()?.applicationContext
        // Nothing happens when the application context is gone or the file is missing.
        context?.let {
            if (fileDest.exists()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(
                    uriFromFile(context, fileDest),
                    "application/vnd.android.package-archive"
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The installer reads the APK through the content URI, so it needs this read
                // grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun getInstallUpdateVersion(context: Context): Pair<String?, Number?> {
        val packageManager = context.packageManager
        val filePath = StringBuilder().append(context.filesDir?.absolutePath).append("/apk/")
            .append("kscrypto-update.apk").toString()
        // Null when the file is absent or cannot be parsed, so both pair members are then null.
        val packageInfo =
            packageManager.getPackageArchiveInfo(filePath, 0)

        // API 28 and up reports the long version code; older versions report the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Pair(packageInfo?.versionName, packageInfo?.longVersionCode)
        else Pair(packageInfo?.versionName, packageInfo?.versionCode)
    }

    fun uriFromFile(context: Context, file: File): Uri {
        // The authority must match a FileProvider the app declares, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "ru.sylatia.kscrypto.provider", file)
    }

    // Arithmetic shift of the byte widened to Int
    infix fun Byte.shr(that: Int): Int = this.toInt() shr that
}
