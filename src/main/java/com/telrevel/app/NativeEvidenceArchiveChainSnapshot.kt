/*
 * Chain state: validity with a message, plus the last committed sequence, digests and
 * epoch-millisecond time.
 */
package com.telrevel.app

data class NativeEvidenceArchiveChainSnapshot(
    val valid: Boolean,
    val message: String,
    val lastCommittedSequence: Long,
    val lastArchiveSha256: String?,
    val lastManifestPayloadSha256: String?,
    val lastSignatureKeyIdSha256: String?,
    val lastCommittedAtEpochMs: Long
)
