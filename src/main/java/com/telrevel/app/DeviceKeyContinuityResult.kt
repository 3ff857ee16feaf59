/*
 * Outcome of a key-continuity check, as built by DeviceKeyContinuityStore.
 */
package com.telrevel.app

data class DeviceKeyContinuityResult(
    val valid: Boolean,
    val message: String,
    val schema: String,
    val status: String,
    val trustedKeyIdSha256: String,
    val baselineEstablishedAtEpochMs: Long,
    val action: String
)
