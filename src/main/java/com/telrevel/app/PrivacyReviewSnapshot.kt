/*
 * Splits retained events into known, identified and unknown review groups, each kind with its own
 * flow row count.
 */
package com.telrevel.app

data class PrivacyReviewSnapshot(
    val retainedEventRows: Int,
    val known: List<KnownReviewGroup>,
    val identified: List<IdentifiedReviewGroup>,
    val unknown: List<UnknownReviewGroup>,
    val knownFlowRows: Int,
    val identifiedFlowRows: Int,
    val unknownFlowRows: Int,
)
