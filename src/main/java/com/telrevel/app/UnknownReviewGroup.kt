/*
 * Immutable record pairing a domain with its evidence strings and counters.
 */
package com.telrevel.app

data class UnknownReviewGroup(
    val domain: String,
    val identityEvidence: List<String>,
    val retainedFlowRows: Int,
    val backgroundBytesLowerBound: Long,
    val latestAt: Long,
)
