/*
 * Builds and checks a record of the installed base APK's exact bytes. observe takes the path from
 * ApplicationInfo.sourceDir and rejects a path that is not a file or an install with any split
 * APKs. It streams the file through SHA-256 and returns the record only after validate accepts it.
 * Failures throw IllegalArgumentException from require, or IllegalStateException when sourceDir is
 * null.
 */
package com.telrevel.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Collects the exact-byte identity of the installed base APK: the SHA-256 and size of the
 * file at `ApplicationInfo.sourceDir`. Split APK installations are rejected.
 */
object AppBinaryIdentityProbe {
    /**
     * These three constants are stamped into every record, and validate requires exact equality
     * with them, so changing one makes records carrying the old value fail.
     */
    const val SCHEMA = "gatekeeper-apk-binary-identity-v1"
    const val SOURCE = "ANDROID_APPLICATION_INFO_SOURCE_DIR_SHA256"
    const val EVIDENCE_SCOPE = "INSTALLED_BASE_APK_EXACT_BYTES_NO_SPLITS"

    fun observe(context: Context): AppBinaryIdentity {
        val info = context.applicationInfo
        val source = checkNotNull(info.sourceDir) {
            "Android ApplicationInfo did not expose sourceDir"
        }
        val apk = File(source)
        require(apk.isFile) { "Gatekeeper installed base APK is not readable as a file" }
        // A null splitSourceDirs counts as zero splits; an array of two gives 2 and fails the next
        // check.
        val splitCount = info.splitSourceDirs?.size ?: 0
        require(splitCount == 0) {
            "Gatekeeper v0.5.56 exact-binary provenance currently requires a monolithic APK; " +
                "observed $splitCount split APKs"
        }
        // validate runs on the fresh record, so observe never returns a record that its own checks
        // reject.
        return AppBinaryIdentity(
            schema = SCHEMA,
            source = SOURCE,
            baseApkSha256 = sha256(apk),
            baseApkBytes = apk.length(),
            splitApkCount = splitCount,
            evidenceScope = EVIDENCE_SCOPE,
        ).also(::validate)
    }

    fun validate(identity: AppBinaryIdentity) {
        require(identity.schema == SCHEMA) { "APK binary identity schema mismatch" }
        require(identity.source == SOURCE) { "APK binary identity source mismatch" }
        require(identity.baseApkSha256.matches(Regex("[0-9a-f]{64}"))) {
            "APK binary SHA-256 invalid"
        }
        require(identity.baseApkBytes > 0L) { "APK binary byte count invalid" }
        require(identity.splitApkCount == 0) { "APK binary identity split count must be 0" }
        require(identity.evidenceScope == EVIDENCE_SCOPE) {
            "APK binary identity evidence scope mismatch"
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8 * 1024)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte formats as two lowercase hex digits (10 becomes 0a, -1 becomes ff), so the 32
        // digest bytes give the 64 characters validate expects.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
