/*
 * Totals and per-segment details for sealed segments waiting in the handoff directory.
 */
package com.telrevel.app

data class NativeEvidenceArchiveHandoffSnapshot(
    val pendingSegmentCount: Int,
    val pendingBytes: Long,
    val allPendingHashesVerified: Boolean,
    val segments: List<NativeEvidenceArchiveSegmentSnapshot>
)
