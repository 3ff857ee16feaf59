/*
 * Describes one sealed segment file with its sequence, seal time and digest.
 */
package com.telrevel.app

data class NativeEvidenceArchiveExportSegment(
    val fileName: String,
    val sequence: Long,
    val sealedAtEpochMs: Long,
    val bytes: ByteArray,
    val sha256: String
)
