package com.telrevel.app

/** Fixed counts only; no app name, digest, domain, reason, or permission data. */
data class BehaviorReviewCandidateLedgerSnapshot(
    val retainedEligibleCandidates: Int,
    val currentEpochEligibleCandidates: Int,
    val newBackgroundCandidates: Int,
    val knownFirstBackgroundCandidates: Int
)
