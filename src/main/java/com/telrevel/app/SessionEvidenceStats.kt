/*
 * Holds one session's start time, flow counters and owner-UID tallies, as built by the stats
 * store's snapshot.
 */
package com.telrevel.app

data class SessionEvidenceStats(
    val startedAt: Long,
    val backgroundDestinationStarts: Int,
    val backgroundRemoteResponses: Int,
    val outboundFlows: Int,
    val backgroundOutboundFlows: Int,
    val ownerUidMatches: Int,
    val ownerUidUnknown: Int,
    val ownerUidMismatches: Int
)
