/*
 * Stand-in for CryptoPro CAdES's exception.
 */
package ru.CryptoPro.CAdES.exception

class CAdESException(message: String) : Exception(message)
