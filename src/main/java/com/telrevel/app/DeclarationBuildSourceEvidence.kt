/*
 * Describes one cited source's build-time fetch result, response fingerprints and policy marker
 * counts.
 */
package com.telrevel.app

/**
 * matchedMarkers out of expectedMarkers counts the required markers found in the fetched text,
 * such as 5 of 5.
 */
data class DeclarationBuildSourceEvidence(
    val sourceUrl: String,
    val checkedAt: String?,
    val buildCommit: String?,
    val httpStatus: Int?,
    val status: DeclarationBuildFetchStatus,
    val rawResponseSha256: String?,
    val canonicalTextSha256: String?,
    val responseBytes: Long?,
    val matchedMarkers: Int,
    val expectedMarkers: Int,
    val limitation: String
)
