/*
 * Stand-in for CryptoPro AdES's settings: the provider used where a signer is given no provider name.
 */
package ru.CryptoPro.AdES

object AdESConfig {
    private var defaultProvider: String? = null

    fun setDefaultProvider(name: String) {
        defaultProvider = name
    }

    /** The provider of the name, or the default one for an empty name (null: the first that serves). */
    internal fun provider(name: String?): String? = name?.ifEmpty { null } ?: defaultProvider
}
