/*
 * Holds the outcome of verifying a portable assertion: a validity flag, a message, the declared
 * and computed SHA-256 digests, the payload size and the record counts.
 */
package com.telrevel.app

data class PortableAssertionVerification(
    val valid: Boolean,
    val message: String,
    val declaredSha256: String,
    val computedSha256: String,
    val canonicalPayloadBytes: Int,
    val flowRecords: Int,
    val comparisonRecords: Int,
    val receiptRecords: Int,
    val receiptChainVerified: Boolean,
)
