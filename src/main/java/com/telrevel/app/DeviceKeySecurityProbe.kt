/*
 * Reads the Android keystore's KeyInfo for a private key, turns its reported protection level into
 * a DeviceKeySecurityProvenance record of string flags, and checks such records for consistency.
 * observe picks the record based on the API level, unknown builds the failure record, and validate
 * accepts only the exact level, value and flag combinations those two can produce. The three
 * constants are stamped on every record and rechecked by validate.
 */
package com.telrevel.app

import android.os.Build
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.PrivateKey

object DeviceKeySecurityProbe {
    /**
     * validate rejects any record whose schema, source or scope differs from these constants, so
     * changing one of them invalidates records built earlier.
     */
    const val SCHEMA = "gatekeeper-key-security-provenance-v1"
    const val SOURCE = "ANDROID_KEYINFO"
    const val EVIDENCE_SCOPE = "LOCAL_ANDROID_KEYINFO_NOT_REMOTE_ATTESTATION"

    /**
     * Any exception from the factory lookup or getKeySpec is caught by runCatching and becomes the
     * QUERY_FAILED record, so observe never throws; a null exception message falls back to the
     * exception's simple class name.
     */
    fun observe(privateKey: PrivateKey): DeviceKeySecurityProvenance = runCatching {
        val keyFactory = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
        val keyInfo = keyFactory.getKeySpec(privateKey, KeyInfo::class.java)
        // securityLevel exists only from API 31; older devices fall back to the
        // isInsideSecureHardware boolean, which cannot tell StrongBox from a trusted environment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (val level = keyInfo.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> DeviceKeySecurityProvenance(
                    SCHEMA, SOURCE, "STRONGBOX", level, "TRUE", "ESTABLISHED",
                    EVIDENCE_SCOPE, "Android KeyInfo reports StrongBox protection"
                )
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> DeviceKeySecurityProvenance(
                    SCHEMA, SOURCE, "TRUSTED_ENVIRONMENT", level, "TRUE", "ESTABLISHED",
                    EVIDENCE_SCOPE, "Android KeyInfo reports trusted-environment protection"
                )
                // The key still counts as inside secure hardware, but a distinct hardwareBacked
                // status lets consumers see that the exact level was not reported.
                KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> DeviceKeySecurityProvenance(
                    SCHEMA, SOURCE, "UNKNOWN_SECURE", level, "TRUE",
                    "ESTABLISHED_SECURE_LEVEL_UNKNOWN", EVIDENCE_SCOPE,
                    "Android KeyInfo reports secure-hardware-equivalent protection but exact level is unavailable"
                )
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> DeviceKeySecurityProvenance(
                    SCHEMA, SOURCE, "SOFTWARE", level, "FALSE", "NOT_HARDWARE_BACKED",
                    EVIDENCE_SCOPE, "Android KeyInfo reports software enforcement"
                )
                // Both this case and the else branch use the level name UNKNOWN and keep the raw
                // integer. validate expects SECURITY_LEVEL_UNKNOWN for that name, so a record
                // built from an unrecognized value fails its value check.
                KeyProperties.SECURITY_LEVEL_UNKNOWN -> DeviceKeySecurityProvenance(
                    SCHEMA, SOURCE, "UNKNOWN", level, "UNKNOWN", "NOT_ESTABLISHED",
                    EVIDENCE_SCOPE, "Android KeyInfo security level is unknown"
                )
                else -> DeviceKeySecurityProvenance(
                    SCHEMA, SOURCE, "UNKNOWN", level, "UNKNOWN", "NOT_ESTABLISHED",
                    EVIDENCE_SCOPE, "Android KeyInfo returned an unrecognized security level"
                )
            }
        } else if (keyInfo.isInsideSecureHardware) {
            // Values -3, -4 and -5 are local markers, not KeyProperties security levels.
            DeviceKeySecurityProvenance(
                SCHEMA, SOURCE, "LEGACY_SECURE_HARDWARE", -3, "TRUE",
                "ESTABLISHED_LEGACY_API", EVIDENCE_SCOPE,
                "Legacy Android KeyInfo reports secure-hardware residency"
            )
        } else {
            DeviceKeySecurityProvenance(
                SCHEMA, SOURCE, "LEGACY_SOFTWARE", -4, "FALSE",
                "NOT_HARDWARE_BACKED_LEGACY_API", EVIDENCE_SCOPE,
                "Legacy Android KeyInfo does not report secure-hardware residency"
            )
        }
    }.getOrElse { unknown(it.message ?: it.javaClass.simpleName) }

    /**
     * Builds the failure record observe returns on any exception; the marker -5 pairs with
     * QUERY_FAILED in validate.
     */
    fun unknown(message: String) = DeviceKeySecurityProvenance(
        SCHEMA, SOURCE, "QUERY_FAILED", -5, "UNKNOWN", "NOT_ESTABLISHED",
        EVIDENCE_SCOPE, message
    )

    /**
     * Throws IllegalArgumentException at the first failed require, and IllegalStateException for
     * an unlisted level name. The message field is never checked.
     */
    fun validate(value: DeviceKeySecurityProvenance) {
        require(value.schema == SCHEMA) { "device key-security schema mismatch" }
        require(value.source == SOURCE) { "device key-security source mismatch" }
        require(value.evidenceScope == EVIDENCE_SCOPE) { "device key-security evidence scope mismatch" }
        val expected = when (value.securityLevel) {
            "STRONGBOX" -> Triple(KeyProperties.SECURITY_LEVEL_STRONGBOX, "TRUE", "ESTABLISHED")
            "TRUSTED_ENVIRONMENT" -> Triple(KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, "TRUE", "ESTABLISHED")
            "UNKNOWN_SECURE" -> Triple(KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE, "TRUE", "ESTABLISHED_SECURE_LEVEL_UNKNOWN")
            "LEGACY_SECURE_HARDWARE" -> Triple(-3, "TRUE", "ESTABLISHED_LEGACY_API")
            "SOFTWARE" -> Triple(KeyProperties.SECURITY_LEVEL_SOFTWARE, "FALSE", "NOT_HARDWARE_BACKED")
            "LEGACY_SOFTWARE" -> Triple(-4, "FALSE", "NOT_HARDWARE_BACKED_LEGACY_API")
            "UNKNOWN" -> Triple(KeyProperties.SECURITY_LEVEL_UNKNOWN, "UNKNOWN", "NOT_ESTABLISHED")
            "QUERY_FAILED" -> Triple(-5, "UNKNOWN", "NOT_ESTABLISHED")
            else -> throw IllegalStateException("device key-security level unsupported")
        }
        // For example, STRONGBOX with value SECURITY_LEVEL_STRONGBOX and insideSecureHardware
        // TRUE, but hardwareBacked NOT_HARDWARE_BACKED, passes these two checks and fails only the
        // last.
        require(value.securityLevelValue == expected.first) {
            "device key-security level/value mismatch"
        }
        require(value.insideSecureHardware == expected.second) {
            "device key-security secure-hardware flag mismatch"
        }
        require(value.hardwareBacked == expected.third) {
            "device key-security hardware-backed status mismatch"
        }
    }
}
