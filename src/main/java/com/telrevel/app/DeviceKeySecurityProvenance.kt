/*
 * One key-security observation. Its statuses are strings, and securityLevelValue holds the raw
 * KeyInfo level or a marker.
 */
package com.telrevel.app

data class DeviceKeySecurityProvenance(
    val schema: String,
    val source: String,
    val securityLevel: String,
    val securityLevelValue: Int,
    val insideSecureHardware: String,
    val hardwareBacked: String,
    val evidenceScope: String,
    val message: String
)
