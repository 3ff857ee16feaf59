/*
 * Reports whether staging happened, what eviction removed, and any error.
 */
package com.telrevel.app

internal data class NativeEvidenceArchiveStageResult(
    val staged: Boolean,
    val evictedSegments: Int,
    val evictedBytes: Long,
    val error: String?,
)
