/*
 * Holds one review candidate as plain values; only ownerUid may be null, all other fields are
 * required.
 */
package com.telrevel.app

data class BehaviorReviewCandidateRecord(
    val id: String,
    val recordedAt: Long,
    val sessionId: String,
    val subject: String,
    val subjectType: String,
    val ownerUid: Int?,
    val domain: String,
    val destination: String,
    val identityEvidence: String,
    val appStateSource: String,
    val reason: String
)
