/*
 * Stand-in for CryptoPro JCSP, which no registry serves: the provider named JCSP with the members the
 * app calls. Its key store PFXSTORE and its GOST digests are handed on to BouncyCastle.
 */
package ru.CryptoPro.JCSP

import java.security.Provider
import org.bouncycastle.jce.provider.BouncyCastleProvider

class JCSP : Provider("JCSP", "1.0", "CryptoPro JCSP stand-in (BouncyCastle)") {
    init {
        put("KeyStore.PFXSTORE", PfxStore::class.java.name)
        digest("GOST3411", "Digest", "GOST3411", "1.2.643.2.2.9")
        digest("GOST3411_2012_256", "Digest2012_256", "GOST3411-2012-256", "1.2.643.7.1.1.2.2")
        digest("GOST3411_2012_512", "Digest2012_512", "GOST3411-2012-512", "1.2.643.7.1.1.2.3")
    }

    private fun digest(name: String, bouncyCastleClass: String, vararg aliases: String) {
        put("MessageDigest.$name", "org.bouncycastle.jcajce.provider.digest.GOST3411\$$bouncyCastleClass")
        aliases.filter { it != name }.forEach { put("Alg.Alias.MessageDigest.$it", name) }
    }

    companion object {
        /** The BouncyCastle provider that the stand-ins hand the work on to. */
        internal val bouncyCastle = BouncyCastleProvider()
    }
}
