/*
 * Holds a flagged domain, its identity evidence source, and the fixed review reason.
 */
package com.telrevel.app

data class BackgroundEgressReviewCandidate(
    val domainContext: String,
    val identityEvidence: String,
    val reason: String,
)
