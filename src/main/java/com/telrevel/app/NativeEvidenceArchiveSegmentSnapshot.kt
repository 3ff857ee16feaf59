/*
 * Holds one archive segment's sequence, seal time, size and hash comparison outcome.
 */
package com.telrevel.app

data class NativeEvidenceArchiveSegmentSnapshot(
    val sequence: Long?,
    val sealedAtEpochMs: Long?,
    val bytes: Long,
    val expectedSha256: String?,
    val observedSha256: String?,
    val hashVerified: Boolean,
)
