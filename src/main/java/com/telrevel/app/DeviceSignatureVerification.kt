/*
 * Plain record of a device signature check and its key-continuity fields. It has no logic, so any
 * consistency between fields rests with whoever builds it.
 */
package com.telrevel.app

data class DeviceSignatureVerification(
    val present: Boolean,
    val valid: Boolean,
    val message: String,
    val assertionSha256: String,
    val keyIdSha256: String,
    val signatureAlgorithm: String,
    val keyScope: String,
    val signedAtEpochMs: Long,
    val continuitySchema: String,
    val continuityStatus: String,
    val trustedKeyIdSha256: String,
    val continuityBaselineEstablishedAtEpochMs: Long,
    val continuityAction: String
)
