/*
 * Reads the installed package's name, version and signing certificate from PackageManager and
 * returns them as a checked record. observe fetches PackageInfo with signing certificates and
 * requires exactly one current content signer. It hashes that certificate's encoded bytes with
 * SHA-256 and runs validate before returning. validate holds a record to the fixed constants, a
 * positive version code, a single signer and a 64-character lowercase hex fingerprint.
 */
package com.telrevel.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Reads the currently installed Gatekeeper APK's public identity from the Android
 * package manager: package name, version, and the SHA-256 of the current APK
 * signing certificate.
 */
object AppSoftwareIdentityProbe {
    const val SCHEMA = "gatekeeper-software-identity-v1"
    const val SOURCE = "ANDROID_PACKAGE_MANAGER_SIGNING_CERTIFICATE"
    const val EVIDENCE_SCOPE = "INSTALLED_APK_PACKAGE_VERSION_AND_CURRENT_SIGNER_CERTIFICATE"

    fun observe(context: Context): AppSoftwareIdentity {
        val manager = context.packageManager
        val packageName = context.packageName
        val info = packageInfo(manager, packageName)
        // A null signingInfo throws IllegalStateException rather than yielding a record without a
        // certificate.
        val signingInfo = checkNotNull(info.signingInfo) {
            "Android PackageManager did not expose signingInfo"
        }
        // apkContentsSigners lists the signers of the current APK contents, not earlier signers
        // from a rotation lineage; both one and several are possible, and only one passes.
        val signers = signingInfo.apkContentsSigners
        require(signers.size == 1) {
            "Gatekeeper v0.5.38 requires exactly one current APK signer; observed ${signers.size}"
        }
        val certificateSha256 = sha256(signers[0].toByteArray())
        // A null versionName becomes the placeholder UNKNOWN, which passes validate's non-blank
        // check; versionCode comes from longVersionCode.
        return AppSoftwareIdentity(
            schema = SCHEMA,
            source = SOURCE,
            packageName = info.packageName,
            versionName = info.versionName ?: "UNKNOWN",
            versionCode = info.longVersionCode,
            signerCount = signers.size,
            signingCertificateSha256 = certificateSha256,
            evidenceScope = EVIDENCE_SCOPE,
        ).also(::validate)
    }

    fun validate(identity: AppSoftwareIdentity) {
        require(identity.schema == SCHEMA) { "software identity schema mismatch" }
        require(identity.source == SOURCE) { "software identity source mismatch" }
        require(identity.packageName.isNotBlank()) { "software identity package missing" }
        require(identity.versionName.isNotBlank()) { "software identity versionName missing" }
        require(identity.versionCode > 0L) { "software identity versionCode invalid" }
        require(identity.signerCount == 1) { "software identity signerCount must be 1" }
        require(
            identity.signingCertificateSha256.matches(Regex("[0-9a-f]{64}"))
        ) { "software identity signing certificate fingerprint invalid" }
        require(identity.evidenceScope == EVIDENCE_SCOPE) { "software identity evidence scope mismatch" }
    }

    /**
     * API 33 and later take the PackageInfoFlags overload; older releases use the int-flag
     * overload, deprecated from 33, with the same flag.
     */
    private fun packageInfo(manager: PackageManager, packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        } else {
            @Suppress("DEPRECATION")
            manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }

    /**
     * Hex-encodes the digest as two lowercase digits per byte, giving 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
