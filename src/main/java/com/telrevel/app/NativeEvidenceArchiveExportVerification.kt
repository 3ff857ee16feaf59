/*
 * Carries the outcome of checking an evidence archive export as one read-only value: an overall
 * verdict and message, archive and manifest digests, segment totals, export-chain linkage,
 * signature status and producer identity details.
 */
package com.telrevel.app

/**
 * Only the two previous-digest fields of the export chain may be null; every other field must be
 * supplied when constructing it.
 */
data class NativeEvidenceArchiveExportVerification(
    val valid: Boolean,
    val message: String,
    val archiveSha256: String,
    val manifestPayloadSha256: String,
    val segmentCount: Int,
    val segmentBytes: Long,
    val exportChainValid: Boolean,
    val exportChainSequence: Long,
    val exportChainStatus: String,
    val exportChainPredecessorSource: String,
    val exportChainPreviousArchiveSha256: String?,
    val exportChainPreviousManifestPayloadSha256: String?,
    val signatureValid: Boolean,
    val signatureKeyIdSha256: String,
    val signatureContinuityStatus: String,
    val producerIdentityValid: Boolean,
    val producerInstalledBaseApkSha256: String,
    val producerSigningCertificateSha256: String,
    val producerCiSourceCommitSha: String,
    val producerCiWorkflowRunId: Long
)
