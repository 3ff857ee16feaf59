/*
 * Describes one flow to a resolved recipient and why it qualified for review.
 */
package com.telrevel.app

data class IdentifiedServiceReviewCandidate(
    val domain: String,
    val organization: String,
    val service: String,
    val category: String,
    /** Source of the observed identity, or "UNKNOWN". */
    val identityEvidence: String,
    val reason: String,
)
