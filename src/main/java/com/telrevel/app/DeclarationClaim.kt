/*
 * Holds one catalogued declaration about an app or service, with its source, dates and evidence
 * state, and derives hex SHA-256 fingerprints plus an eligibility gate from those fields. Every
 * derived value is recomputed on each read, so it always reflects the current field values.
 */
package com.telrevel.app

import java.security.MessageDigest

data class DeclarationClaim(
    val id: String,
    val packageName: String?,
    val scope: String,
    val sourceName: String,
    val sourceUrl: String,
    val effectiveDate: String,
    val capturedAt: String,
    val sourceReviewedAt: String,
    val normalizedClaim: String,
    val normalizedSourceExcerpt: String,
    val claimType: String,
    val evidenceBoundary: String,
    val rawSourceSnapshotSha256: String? = null,
    val liveVerificationStatus: DeclarationLiveVerificationStatus = DeclarationLiveVerificationStatus.NOT_PERFORMED
) {
    /**
     * Joins all fields with newlines, with fixed markers for a null package or a missing snapshot
     * hash, so a change to any single field changes the digest.
     */
    val claimFingerprint: String
        get() = sha256(
            listOf(
                id,
                packageName ?: "ANY",
                scope,
                sourceName,
                sourceUrl,
                effectiveDate,
                capturedAt,
                sourceReviewedAt,
                normalizedClaim,
                normalizedSourceExcerpt,
                claimType,
                evidenceBoundary,
                rawSourceSnapshotSha256 ?: "RAW_SOURCE_NOT_CAPTURED",
                liveVerificationStatus.name
            ).joinToString("\n")
        )

    /**
     * Uses only the source location, dates and excerpt, so two claims that quote the same excerpt
     * from the same source share this value even when their ids or claim texts differ.
     */
    val normalizedSourceExcerptFingerprint: String
        get() = sha256(
            listOf(sourceUrl, effectiveDate, sourceReviewedAt, normalizedSourceExcerpt).joinToString("\n")
        )

    val buildSourceEvidence: DeclarationBuildSourceEvidence?
        get() = DeclarationBuildEvidence.forUrl(sourceUrl)

    val buildFetchVerified: Boolean
        get() = buildSourceEvidence?.status == DeclarationBuildFetchStatus.BUILD_FETCH_VERIFIED

    /**
     * All four conditions must hold: a limiting claim type, a build fetch recorded as verified for
     * this URL, a captured raw snapshot hash and live verification; a claim with default fields
     * fails the last two.
     */
    val contradictionEligible: Boolean
        get() = claimType == "LIMITING_DECLARATION" &&
            buildFetchVerified &&
            rawSourceSnapshotSha256 != null &&
            liveVerificationStatus == DeclarationLiveVerificationStatus.LIVE_VERIFIED

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character result.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
