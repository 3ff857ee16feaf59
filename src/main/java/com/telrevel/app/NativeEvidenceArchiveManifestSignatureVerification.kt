/*
 * Immutable value with the same outcome fields as NativeEvidenceArchiveManifestSignature, minus
 * the JSON text.
 */
package com.telrevel.app

data class NativeEvidenceArchiveManifestSignatureVerification(
    val valid: Boolean,
    val message: String,
    val keyIdSha256: String,
    val signedAtEpochMs: Long,
    val continuityStatus: String
)
