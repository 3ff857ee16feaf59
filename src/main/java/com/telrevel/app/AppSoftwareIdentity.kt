/*
 * Holds the observed package name, version and single-signer certificate fingerprint.
 */
package com.telrevel.app

data class AppSoftwareIdentity(
    val schema: String,
    val source: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signerCount: Int,
    val signingCertificateSha256: String,
    val evidenceScope: String,
)
