/*
 * Stand-in for the ASN.1 runtime that CryptoPro JCP uses: a buffer of BER bytes to decode from, and its
 * exception. The decoding itself is handed on to BouncyCastle.
 */
package com.objsys.asn1j.runtime

import java.io.ByteArrayInputStream

class Asn1BerDecodeBuffer(bytes: ByteArray) : ByteArrayInputStream(bytes)

open class Asn1Exception(message: String?) : Exception(message)
