/*
 * Groups one service's domains, identity evidence, retained flow row count, background byte lower
 * bound and latest timestamp.
 */
package com.telrevel.app

data class KnownReviewGroup(
    val organization: String,
    val service: String,
    val category: String,
    val domains: List<String>,
    val identityEvidence: List<String>,
    val retainedFlowRows: Int,
    val backgroundBytesLowerBound: Long,
    val latestAt: Long
)
