/*
 * Immutable value holding cumulative spool counts and byte totals for rotation, sealing and
 * archive staging, plus the last sequence, timestamps and nullable SHA-256 strings.
 */
package com.telrevel.app

data class NativeEvidenceSpoolSnapshot(
    val rotationCount: Long,
    val rotatedBytesTotal: Long,
    val retiredBytesTotal: Long,
    val lastRotationAt: Long,
    val sealedSegmentCount: Long,
    val sealedSegmentBytesTotal: Long,
    val sealFailureCount: Long,
    val lastSegmentSequence: Long,
    val lastSegmentSha256: String?,
    val archiveStagedSegmentCount: Long,
    val archiveStagedBytesTotal: Long,
    val archiveStageFailureCount: Long,
    val archiveEvictedSegmentCount: Long,
    val archiveEvictedBytesTotal: Long,
    val lastArchiveStageAt: Long,
    val lastArchiveStageSha256: String?,
)
