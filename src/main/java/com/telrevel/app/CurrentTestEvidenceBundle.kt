/*
 * Pairs evidence JSON and its SHA-256 with current-epoch counts, review-queue size and
 * receipt-chain verification result.
 */
package com.telrevel.app

data class CurrentTestEvidenceBundle(
    val json: String,
    val payloadSha256: String,
    val currentEpochGroupedEvents: Int,
    val currentEpochConnections: Int,
    val reviewQueueCount: Int,
    val receiptChainVerified: Boolean
)
