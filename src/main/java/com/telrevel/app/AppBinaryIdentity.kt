/*
 * Holds one observed base APK hash, byte size and split count.
 */
package com.telrevel.app

data class AppBinaryIdentity(
    val schema: String,
    val source: String,
    val baseApkSha256: String,
    val baseApkBytes: Long,
    val splitApkCount: Int,
    val evidenceScope: String,
)
