/*
 * Moves a finished native evidence file into a private handoff directory in app storage, then
 * reports on or exports the segments waiting there. A segment is first renamed to a hidden
 * candidate. Its length and SHA-256 are checked again, and only then is it renamed to a sealed
 * name that carries its sequence, stage time and hash. The synchronized methods share that
 * directory as their only state. Staging keeps at most MAX_PENDING_SEGMENTS sealed files by
 * evicting the oldest first.
 */
package com.telrevel.app

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object NativeEvidenceArchiveHandoff {
    const val DIRECTORY_NAME = "gatekeeper-native-evidence-handoff-v1"
    const val MAX_PENDING_SEGMENTS = 2
    const val MAX_TOTAL_NATIVE_EVIDENCE_FILES = 4

    /**
     * The groups are the sequence, the wall-clock millis at staging and the lowercase hex SHA-256,
     * the same shape stage builds into baseName.
     */
    private val sealedName =
        Regex("""segment-(\d+)-(\d+)-([0-9a-f]{64})\.sealed""")

    /**
     * Returns false if the directory can't be created or isn't a directory. stage calls this every
     * time, so a candidate left by an interrupted stage is cleared before the next one.
     */
    fun prepare(context: Context): Boolean {
        val dir = directory(context)
        if (!dir.exists() && !dir.mkdirs()) return false
        if (!dir.isDirectory) return false
        // Leftover candidate files are removed; any failed deletion fails preparation.
        candidateFiles(dir).forEach { file ->
            val deleted = runCatching { file.delete() }.getOrDefault(false)
            if (!deleted) return false
        }
        return true
    }

    @Synchronized
    fun stage(
        context: Context,
        source: File,
        sequence: Long,
        sha256: String,
        expectedBytes: Long
    ): NativeEvidenceArchiveStageResult {
        // These counters live outside fail so that a failure after some evictions still reports
        // what was deleted.
        var evicted = 0
        var evictedBytes = 0L
        fun fail(code: String): NativeEvidenceArchiveStageResult {
            NativeEvidenceSpoolStatsStore.recordArchiveStageFailure(context)
            return NativeEvidenceArchiveStageResult(
                staged = false,
                evictedSegments = evicted,
                evictedBytes = evictedBytes,
                error = code
            )
        }

        if (sequence <= 0) return fail("INVALID_SEQUENCE")
        // Only 64 lowercase hex characters pass, the same form sha256File produces, so an
        // uppercase hash is rejected here.
        if (!sha256.matches(Regex("[0-9a-f]{64}"))) return fail("INVALID_SHA256")
        if (!source.isFile) return fail("SOURCE_MISSING")
        if (source.length() != expectedBytes || expectedBytes <= 0) return fail("SOURCE_SIZE_MISMATCH")
        val dir = directory(context)
        if (!prepare(context)) return fail("HANDOFF_DIRECTORY_UNAVAILABLE")
        val existing = sealedFiles(dir).toMutableList()
        // Evicts from the front of the oldest-first list until fewer than MAX_PENDING_SEGMENTS
        // remain. With 3 sealed files, 2 are deleted and 1 is kept, so there are 2 after the new
        // segment is sealed.
        while (existing.size >= MAX_PENDING_SEGMENTS) {
            val oldest = existing.removeAt(0)
            // The size is read before deletion, because a deleted file reports length 0.
            val size = oldest.length()
            if (!runCatching { oldest.delete() }.getOrDefault(false)) {
                return fail("OLDEST_SEGMENT_EVICTION_FAILED")
            }
            NativeEvidenceSpoolStatsStore.recordArchiveEviction(context, size)
            evicted += 1
            evictedBytes += size
        }

        val stagedAtWallClockMillis = System.currentTimeMillis()
        val baseName = "segment-$sequence-$stagedAtWallClockMillis-$sha256"
        // The leading dot and the .candidate suffix keep this file out of sealedName matches, so
        // snapshot and export never see a segment that hasn't been checked.
        val candidate = File(dir, ".$baseName.candidate")
        val destination = File(dir, "$baseName.sealed")
        if (candidate.exists() || destination.exists()) return fail("DESTINATION_COLLISION")
        if (!runCatching { source.renameTo(candidate) }.getOrDefault(false)) {
            return fail("SOURCE_STAGE_MOVE_FAILED")
        }
        // A read or digest failure becomes null, which never equals a valid hash, so it is
        // reported as a verification failure.
        val candidateSha256 = runCatching { sha256File(candidate) }.getOrNull()
        if (candidate.length() != expectedBytes || candidateSha256 != sha256) {
            runCatching { candidate.delete() }
            return fail("STAGED_SEGMENT_VERIFICATION_FAILED")
        }
        // The sealed name appears only after the checks pass, and a failed rename removes the
        // candidate.
        if (!runCatching { candidate.renameTo(destination) }.getOrDefault(false)) {
            runCatching { candidate.delete() }
            return fail("STAGED_SEGMENT_FINALIZE_FAILED")
        }
        NativeEvidenceSpoolStatsStore.recordArchiveStage(
            context = context,
            bytes = expectedBytes,
            sha256 = sha256,
            observedAt = stagedAtWallClockMillis
        )
        return NativeEvidenceArchiveStageResult(
            staged = true,
            evictedSegments = evicted,
            evictedBytes = evictedBytes,
            error = null
        )
    }

    @Synchronized
    fun snapshot(context: Context): NativeEvidenceArchiveHandoffSnapshot {
        val dir = directory(context)
        // Every file here already matched sealedName, so the groups are present. Hashing failures
        // give null and mark the segment unverified rather than throwing.
        val segments = sealedFiles(dir).map { file ->
            val match = sealedName.matchEntire(file.name)
            val expectedSha256 = match?.groupValues?.getOrNull(3)
            val observedSha256 = runCatching { sha256File(file) }.getOrNull()
            NativeEvidenceArchiveSegmentSnapshot(
                sequence = match?.groupValues?.getOrNull(1)?.toLongOrNull(),
                sealedAtEpochMs = match?.groupValues?.getOrNull(2)?.toLongOrNull(),
                bytes = file.length(),
                expectedSha256 = expectedSha256,
                observedSha256 = observedSha256,
                hashVerified = expectedSha256 != null && observedSha256 != null && expectedSha256 == observedSha256
            )
        }
        // With no pending segments, allPendingHashesVerified is true, because all over an empty
        // list holds.
        return NativeEvidenceArchiveHandoffSnapshot(
            pendingSegmentCount = segments.size,
            pendingBytes = segments.sumOf { it.bytes },
            allPendingHashesVerified = segments.all { it.hashVerified },
            segments = segments
        )
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @Synchronized
    fun verifiedExportSnapshot(context: Context): List<NativeEvidenceArchiveExportSegment> {
        // Unlike snapshot, any bad segment throws and the whole export fails. Each file is read
        // fully into memory and hashed from that same array, so the returned bytes are exactly the
        // ones that were checked.
        return sealedFiles(directory(context)).map { file ->
            val match = sealedName.matchEntire(file.name)
                ?: throw IllegalStateException("INVALID_SEALED_SEGMENT_NAME")
            val sequence = match.groupValues[1].toLongOrNull()
                ?: throw IllegalStateException("INVALID_SEALED_SEGMENT_SEQUENCE")
            val stagedAtWallClockMillis = match.groupValues[2].toLongOrNull()
                ?: throw IllegalStateException("INVALID_SEALED_SEGMENT_TIMESTAMP")
            val sha256 = match.groupValues[3]
            val bytes = file.length()
            if (bytes <= 0) throw IllegalStateException("EMPTY_SEALED_SEGMENT")
            val content = file.readBytes()
            // Catches a file whose size changed between the length call and the read.
            if (content.size.toLong() != bytes) throw IllegalStateException("SEALED_SEGMENT_SIZE_CHANGED")
            if (sha256Bytes(content) != sha256) throw IllegalStateException("SEALED_SEGMENT_HASH_MISMATCH")
            NativeEvidenceArchiveExportSegment(
                fileName = file.name,
                sequence = sequence,
                sealedAtEpochMs = stagedAtWallClockMillis,
                bytes = content,
                sha256 = sha256
            )
        }
    }

    private fun directory(context: Context): File = File(context.filesDir, DIRECTORY_NAME)

    /**
     * Sorted oldest first by modification time, with the name breaking ties. A null listing, such
     * as for a missing directory, gives an empty list.
     */
    private fun sealedFiles(directory: File): List<File> =
        directory.listFiles()
            ?.filter { it.isFile && sealedName.matches(it.name) }
            ?.sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
            ?: emptyList()

    private fun candidateFiles(directory: File): List<File> =
        directory.listFiles()?.filter {
            it.isFile && it.name.startsWith(".segment-") && it.name.endsWith(".candidate")
        } ?: emptyList()

    private fun sha256Bytes(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Reads in 64 KiB chunks so the whole file is never held in memory. read returns -1 at end of
     * stream.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
