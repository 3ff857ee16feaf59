/*
 * Holds the producer identity of a native evidence archive as one immutable value: package and
 * version, signer details, installed APK hash and size, and CI build provenance, each group with
 * its own schema, source and scope strings.
 */
package com.telrevel.app

/**
 * Equality, hashCode and copy come from all twenty-eight constructor fields, so two identities are
 * equal only when every string and number matches.
 */
data class NativeEvidenceArchiveProducerIdentity(
    val schema: String,
    val source: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signerCount: Int,
    val signingCertificateSha256: String,
    val softwareIdentitySchema: String,
    val softwareIdentitySource: String,
    val softwareIdentityEvidenceScope: String,
    val apkBinaryIdentitySchema: String,
    val apkBinaryIdentitySource: String,
    val installedBaseApkSha256: String,
    val installedBaseApkBytes: Long,
    val installedSplitApkCount: Int,
    val apkBinaryIdentityEvidenceScope: String,
    val ciBuildProvenanceSchema: String,
    val ciBuildProvenanceSource: String,
    val ciRepository: String,
    val ciSourceCommitSha: String,
    val ciWorkflowRef: String,
    val ciWorkflowRunId: Long,
    val ciWorkflowRunAttempt: Int,
    val ciBuildRef: String,
    val ciTun2proxyCommitSha: String,
    val ciAndroidNdkVersion: String,
    val ciBuildProvenanceEvidenceScope: String,
    val evidenceScope: String
)
