/*
 * Holds the outcome of writing a portable evidence file and reading it back, with its size, hash
 * and checks.
 */
package com.telrevel.app

/**
 * Both verification results are nullable, so callers must handle either one being absent.
 */
data class PortableEvidenceFileRoundTripResult(
    val valid: Boolean,
    val message: String,
    val jsonUtf8Bytes: Int,
    val fileSha256: String,
    val exactBytesMatch: Boolean,
    val assertionVerification: PortableAssertionVerification?,
    val deviceSignatureVerification: DeviceSignatureVerification?,
)
