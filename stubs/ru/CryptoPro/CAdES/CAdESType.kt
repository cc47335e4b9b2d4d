/*
 * Stand-in for CryptoPro CAdES's signature types.
 */
package ru.CryptoPro.CAdES

enum class CAdESType {
    CAdES_BES,

    /** Here: CAdES-BES with a signature time-stamp and the certificate values, without revocation data. */
    CAdES_X_Long_Type_1
}
