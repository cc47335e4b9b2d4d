/*
 * Stand-in for CryptoPro JCSP's default BKS trust store: the password it is kept under.
 */
package ru.CryptoPro.JCSP.support

object BKSTrustStore {
    @JvmField
    val STORAGE_PASSWORD: CharArray = "trust-store".toCharArray()
}
