/*
 * Ordinals follow declaration order: 0 is none, 1 is the full chain, 2 is the signer only.
 */
package ru.sylatia.kscrypto.models

/**
 * Which certificates a signature carries; SignParams.CertInclude holds the ordinal.
 */
enum class CertIncludeType {
    NOT_INCLUDE,
    FULL_CHAIN,
    SIGNER_ONLY
}
