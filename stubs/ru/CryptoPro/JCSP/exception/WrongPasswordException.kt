/*
 * Stand-in for CryptoPro JCSP's exception of a PFX container opened with a wrong password.
 */
package ru.CryptoPro.JCSP.exception

import java.io.IOException

class WrongPasswordException(cause: Throwable) : IOException(cause.message, cause)
