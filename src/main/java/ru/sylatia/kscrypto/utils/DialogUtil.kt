/*
 * Shows a message in an alert with one OK button, which only dismisses it.
 */
package ru.sylatia.kscrypto.utils

import android.app.AlertDialog
import android.content.Context

object DialogUtil {
    fun errorMessage(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
