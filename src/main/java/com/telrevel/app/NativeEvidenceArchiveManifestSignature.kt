/*
 * Immutable value holding a signature outcome, message, JSON text, key id, timestamp and
 * continuity status.
 */
package com.telrevel.app

data class NativeEvidenceArchiveManifestSignature(
    val valid: Boolean,
    val message: String,
    val json: String,
    val keyIdSha256: String,
    val signedAtEpochMs: Long,
    val continuityStatus: String
)
