/*
 * Stand-in for CryptoPro AdES's signing options. The stand-in validates no certificate, so disabling
 * the validation changes nothing.
 */
package ru.CryptoPro.AdES

class Options {
    fun disableCertificateValidation(): Options = this
}
