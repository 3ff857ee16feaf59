/*
 * Bundles an assertion's JSON text with its SHA-256 digest, payload size, record counts,
 * receipt-chain status and an optional newest receipt sequence.
 */
package com.telrevel.app

data class PortableEvidenceAssertion(
    val json: String,
    val assertionSha256: String,
    val canonicalPayloadBytes: Int,
    val flowRecords: Int,
    val comparisonRecords: Int,
    val receiptRecords: Int,
    val receiptChainVerified: Boolean,
    val newestReceiptSequence: Long?,
)
