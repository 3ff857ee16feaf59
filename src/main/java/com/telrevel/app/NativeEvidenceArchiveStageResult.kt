/*
 * Reports whether staging happened, what eviction removed, and any error.
 */
package com.telrevel.app

data class NativeEvidenceArchiveStageResult(
    val staged: Boolean,
    val evictedSegments: Int,
    val evictedBytes: Long,
    val error: String?,
)
