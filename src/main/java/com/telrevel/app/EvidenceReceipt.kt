/*
 * Immutable evidence record holding a sequence number, timestamp, source, event fields, and both
 * its previous and own hashes.
 */
package com.telrevel.app

data class EvidenceReceipt(
    val sequence: Long,
    val timestamp: Long,
    val source: EvidenceSource,
    val eventType: String,
    val subject: String,
    val detail: String,
    val previousHash: String,
    val hash: String
)
