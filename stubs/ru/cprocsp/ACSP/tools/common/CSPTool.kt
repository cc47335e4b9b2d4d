/*
 * Stand-in for CryptoPro ACSP's CSPTool: installs the key containers of a zip archive in a raw resource
 * into the CSP's key folder of the app.
 */
package ru.cprocsp.ACSP.tools.common

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream
import ru.CryptoPro.JCSP.CSPConfig

class CSPTool(context: Context) {
    val appInfrastructure = AppInfrastructure(context)

    class AppInfrastructure(private val context: Context) {
        fun copyContainerFromArchive(rawResourceId: Int) {
            val keys = CSPConfig.keysDir(context)
            ZipInputStream(context.resources.openRawResource(rawResourceId)).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    val file = File(keys, entry.name)
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
        }
    }
}
