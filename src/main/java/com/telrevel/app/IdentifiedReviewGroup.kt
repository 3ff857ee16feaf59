package com.telrevel.app

/** One aggregated review group. */
data class IdentifiedReviewGroup(
    val organization: String,
    val service: String,
    val category: String,
    val domains: List<String>,
    val identityEvidence: List<String>,
    val retainedFlowRows: Int,
    val backgroundBytesLowerBound: Long,
    val latestAt: Long,
)
