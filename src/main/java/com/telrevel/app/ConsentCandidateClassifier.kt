/*
 * Turns one flow event into a consent-review candidate only when every gate passes, and returns
 * null at the first failed check.
 */
package com.telrevel.app

object ConsentCandidateClassifier {
    fun classify(event: FlowEvent): ConsentReviewCandidate? {
        if (event.dnsQuestion != null) return null
        // Zero or negative background outbound byte counts never qualify.
        if (event.backgroundOutboundBytesObserved <= 0L) return null
        if (event.attributionStatus != "MATCH") return null
        val domain = event.identityDomain ?: return null
        // Domains the resolver cannot map, or maps with less than HIGH confidence, yield no
        // candidate.
        val recipient = RecipientResolver.resolve(domain) ?: return null
        if (recipient.confidence != "HIGH" || !recipient.consentReviewEligible) return null

        return ConsentReviewCandidate(
            domain = domain,
            organization = recipient.organization,
            service = recipient.service,
            category = recipient.category,
            identityEvidence = event.identitySource ?: "UNKNOWN",
            reason = "high-confidence telemetry recipient + exact-flow owner MATCH + outbound write while selected app was BACKGROUND",
        )
    }
}
