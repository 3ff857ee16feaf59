/*
 * Carries one finished archive export as an immutable value: zip bytes, digests, chain link,
 * segment totals, signing status and producer identity.
 */
package com.telrevel.app

/**
 * Equality compares zipBytes by array reference, not content.
 */
data class NativeEvidenceArchiveExportBundle(
    val zipBytes: ByteArray,
    val archiveSha256: String,
    val manifestPayloadSha256: String,
    val exportChain: NativeEvidenceArchiveChainLink,
    val segmentCount: Int,
    val segmentBytes: Long,
    val suggestedFileName: String,
    val signatureKeyIdSha256: String,
    val signatureContinuityStatus: String,
    // Identity of the installed app that produced the archive.
    val producerInstalledBaseApkSha256: String,
    val producerSigningCertificateSha256: String,
    val producerCiSourceCommitSha: String,
    val producerCiWorkflowRunId: Long
)
