/*
 * Keeps running spool statistics in one private SharedPreferences file. Each record method reads
 * the current counters, adds to them and writes them back, and snapshot reads every key into a
 * NativeEvidenceSpoolSnapshot. Missing keys read as 0 or null, so a fresh install or a reset
 * yields an all-zero snapshot with null digests. Rotation and retirement updates use apply, which
 * writes to disk in the background, while the seal, archive and failure updates use commit, which
 * writes before returning.
 */
package com.telrevel.app

import android.content.Context
import android.content.SharedPreferences

object NativeEvidenceSpoolStatsStore {
    /**
     * One mebibyte: 1024 × 1024 = 1,048,576 bytes.
     */
    const val ACTIVE_FILE_CAP_BYTES = 1024L * 1024L
    const val MAX_SIMULTANEOUS_LOCAL_FILES = 2

    /**
     * File name shared by every method here; changing it orphans all stored counters.
     */
    private const val PREFS = "gatekeeper_native_evidence_spool"
    private const val KEY_ROTATIONS = "rotations"
    private const val KEY_ROTATED_BYTES = "rotated_bytes"
    private const val KEY_RETIRED_BYTES = "retired_bytes"
    private const val KEY_LAST_ROTATION_AT = "last_rotation_at"
    private const val KEY_SEALED_SEGMENTS = "sealed_segments"
    private const val KEY_SEALED_BYTES = "sealed_bytes"
    private const val KEY_SEAL_FAILURES = "seal_failures"
    private const val KEY_LAST_SEGMENT_SEQUENCE = "last_segment_sequence"
    private const val KEY_LAST_SEGMENT_SHA256 = "last_segment_sha256"
    private const val KEY_ARCHIVE_STAGED_SEGMENTS = "archive_staged_segments"
    private const val KEY_ARCHIVE_STAGED_BYTES = "archive_staged_bytes"
    private const val KEY_ARCHIVE_STAGE_FAILURES = "archive_stage_failures"
    private const val KEY_ARCHIVE_EVICTED_SEGMENTS = "archive_evicted_segments"
    private const val KEY_ARCHIVE_EVICTED_BYTES = "archive_evicted_bytes"
    private const val KEY_LAST_ARCHIVE_STAGE_AT = "last_archive_stage_at"
    private const val KEY_LAST_ARCHIVE_STAGE_SHA256 = "last_archive_stage_sha256"

    fun reset(context: Context) {
        // Clearing removes every key, so later reads fall back to their defaults and the segment
        // sequence restarts at 1.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * observedAt defaults to the wall-clock time of the call and replaces the previous
     * last-rotation time outright rather than being accumulated.
     */
    fun recordRotation(
        context: Context,
        bytes: Long,
        observedAt: Long = System.currentTimeMillis(),
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_ROTATIONS, prefs.getLong(KEY_ROTATIONS, 0L) + 1L)
            .putLong(KEY_ROTATED_BYTES, prefs.getLong(KEY_ROTATED_BYTES, 0L) + bytes.coerceAtLeast(0L))
            .putLong(KEY_LAST_ROTATION_AT, observedAt)
            .apply()
    }

    /**
     * Returns the new segment number, which is one more than the stored last sequence, and saves
     * that number with the digest in the same edit.
     */
    fun recordSegmentSeal(
        context: Context,
        bytes: Long,
        sha256: String,
    ): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: after three seals the stored value is 3, so this seal gets 4.
        val sequence = prefs.getLong(KEY_LAST_SEGMENT_SEQUENCE, 0L) + 1L
        prefs.edit()
            .putLong(KEY_SEALED_SEGMENTS, prefs.getLong(KEY_SEALED_SEGMENTS, 0L) + 1L)
            .putLong(KEY_SEALED_BYTES, prefs.getLong(KEY_SEALED_BYTES, 0L) + bytes.coerceAtLeast(0L))
            .putLong(KEY_LAST_SEGMENT_SEQUENCE, sequence)
            .putString(KEY_LAST_SEGMENT_SHA256, sha256)
            .commit()
        return sequence
    }

    fun recordSealFailure(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_SEAL_FAILURES, prefs.getLong(KEY_SEAL_FAILURES, 0L) + 1L)
            .commit()
    }

    /**
     * Increments the staged count and byte total, and overwrites the last stage time and digest.
     */
    fun recordArchiveStage(
        context: Context,
        bytes: Long,
        sha256: String,
        observedAt: Long = System.currentTimeMillis(),
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_ARCHIVE_STAGED_SEGMENTS, prefs.getLong(KEY_ARCHIVE_STAGED_SEGMENTS, 0L) + 1L)
            .putLong(KEY_ARCHIVE_STAGED_BYTES, prefs.getLong(KEY_ARCHIVE_STAGED_BYTES, 0L) + bytes.coerceAtLeast(0L))
            .putLong(KEY_LAST_ARCHIVE_STAGE_AT, observedAt)
            .putString(KEY_LAST_ARCHIVE_STAGE_SHA256, sha256)
            .commit()
    }

    /**
     * Counts only the failure. The last-stage time and digest keep their previous values.
     */
    fun recordArchiveStageFailure(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_ARCHIVE_STAGE_FAILURES, prefs.getLong(KEY_ARCHIVE_STAGE_FAILURES, 0L) + 1L)
            .commit()
    }

    /**
     * Eviction totals are kept apart from staging totals and are never subtracted from them.
     */
    fun recordArchiveEviction(
        context: Context,
        bytes: Long,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_ARCHIVE_EVICTED_SEGMENTS, prefs.getLong(KEY_ARCHIVE_EVICTED_SEGMENTS, 0L) + 1L)
            .putLong(KEY_ARCHIVE_EVICTED_BYTES, prefs.getLong(KEY_ARCHIVE_EVICTED_BYTES, 0L) + bytes.coerceAtLeast(0L))
            .commit()
    }

    /**
     * Adds only to the retired byte total and does not change the rotation count.
     */
    fun recordRetired(context: Context, bytes: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_RETIRED_BYTES, prefs.getLong(KEY_RETIRED_BYTES, 0L) + bytes.coerceAtLeast(0L))
            .apply()
    }

    /**
     * Each key is read separately, so a snapshot taken during a pending apply may mix old and new
     * values.
     */
    fun snapshot(context: Context): NativeEvidenceSpoolSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return NativeEvidenceSpoolSnapshot(
            rotationCount = prefs.getLong(KEY_ROTATIONS, 0L),
            rotatedBytesTotal = prefs.getLong(KEY_ROTATED_BYTES, 0L),
            retiredBytesTotal = prefs.getLong(KEY_RETIRED_BYTES, 0L),
            lastRotationAt = prefs.getLong(KEY_LAST_ROTATION_AT, 0L),
            sealedSegmentCount = prefs.getLong(KEY_SEALED_SEGMENTS, 0L),
            sealedSegmentBytesTotal = prefs.getLong(KEY_SEALED_BYTES, 0L),
            sealFailureCount = prefs.getLong(KEY_SEAL_FAILURES, 0L),
            lastSegmentSequence = prefs.getLong(KEY_LAST_SEGMENT_SEQUENCE, 0L),
            lastSegmentSha256 = prefs.getString(KEY_LAST_SEGMENT_SHA256, null),
            archiveStagedSegmentCount = prefs.getLong(KEY_ARCHIVE_STAGED_SEGMENTS, 0L),
            archiveStagedBytesTotal = prefs.getLong(KEY_ARCHIVE_STAGED_BYTES, 0L),
            archiveStageFailureCount = prefs.getLong(KEY_ARCHIVE_STAGE_FAILURES, 0L),
            archiveEvictedSegmentCount = prefs.getLong(KEY_ARCHIVE_EVICTED_SEGMENTS, 0L),
            archiveEvictedBytesTotal = prefs.getLong(KEY_ARCHIVE_EVICTED_BYTES, 0L),
            lastArchiveStageAt = prefs.getLong(KEY_LAST_ARCHIVE_STAGE_AT, 0L),
            lastArchiveStageSha256 = prefs.getString(KEY_LAST_ARCHIVE_STAGE_SHA256, null),
        )
    }
}
