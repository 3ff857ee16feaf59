/*
 * One archive chain link: sequence, status, scope and commit policy, with nullable predecessor
 * archive, manifest and key digests.
 */
package com.telrevel.app

data class NativeEvidenceArchiveChainLink(
    val schema: String,
    val sequence: Long,
    val status: String,
    val predecessorSource: String,
    val previousArchiveSha256: String?,
    val previousManifestPayloadSha256: String?,
    val previousSignatureKeyIdSha256: String?,
    val scope: String,
    val commitPolicy: String
)
