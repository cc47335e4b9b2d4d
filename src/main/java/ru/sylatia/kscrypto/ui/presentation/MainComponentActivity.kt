/*
 * Sets up the crypto before any UI, then shows MainScreen and passes it the query parameters and
 * flags read from each intent. hasDeepLink and isUpdateAPK are Compose state, so a later intent
 * that arrives through onNewIntent updates the screen already shown.
 */
package ru.sylatia.kscrypto.ui.presentation

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import ru.sylatia.kscrypto.BaseComponentActivity

/**
 * The launcher: sets up the crypto, then shows MainScreen with the deep-link and update states of
 * the intents it is started or brought to front with.
 */
class MainComponentActivity : BaseComponentActivity() {
    private val hasDeepLink = mutableStateOf(false)
    private val isUpdateAPK = mutableStateOf(false)
    private var arguments: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCryptoSettings()
        readIntent(intent)
        setContent {
            MainScreen(null, arguments, hasDeepLink, isUpdateAPK, null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        // Only an intent with data counts as a deep link; an intent without data leaves the
        // earlier arguments and flag as they were.
        intent.data?.let { link ->
            arguments = Bundle().apply {
                link.queryParameterNames.forEach { putString(it, link.getQueryParameter(it)) }
            }
            hasDeepLink.value = true
        }
        // This is read on every intent, so an intent without the extra clears the flag.
        isUpdateAPK.value = intent.getBooleanExtra("update", false)
    }
}
