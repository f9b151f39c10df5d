/*
 * Holds the best match from one pass; defaults mark "no template matched".
 */
package com.zenretra.facesdk.fingerprint.bean

data class FingerprintMatchResult(
    val score: Int = -1,
    val fingerprintKey: String? = null,
    val fingerprint: ByteArray? = null
)
