package com.telrevel.app

/**
 * Snapshot of the review-candidate novelty counters kept by [BehaviorReviewShadowStore].
 */
data class BehaviorReviewShadowSnapshot(
    val newBackgroundReviewCandidates: Int,
    val knownFirstBackgroundReviewCandidates: Int,
    val foregroundOrUnknownNoveltyObserved: Int,
    val ambiguousNoveltyIneligible: Int
)
