/*
 * Holds one domain's identity evidence and the reason it needs consent review.
 */
package com.telrevel.app

data class ConsentReviewCandidate(
    val domain: String,
    val organization: String,
    val service: String,
    val category: String,
    val identityEvidence: String,
    val reason: String
)
