/*
 * Turns one observed flow event into a review candidate only when it is background outbound
 * internet traffic with an exact owner match and a high-confidence recipient that is not eligible
 * for consent review. The gates run in order and return null at the first failure, so
 * RecipientResolver is consulted only after all the field checks pass.
 */
package com.telrevel.app

object IdentifiedServiceReviewClassifier {
    /**
     * Returns a candidate only when every gate on the observed flow passes, otherwise null.
     */
    fun classify(event: FlowEvent): IdentifiedServiceReviewCandidate? {
        // These are exact string comparisons, so any other status or scope wording, including
        // different casing, rejects the flow.
        if (event.dnsQuestion != null) return null
        if (event.backgroundOutboundBytesObserved <= 0L) return null
        if (event.attributionStatus != "MATCH") return null
        if (event.destinationScope != "Internet destination") return null

        // DNS traffic (plain and DNS-over-TLS) is not a recipient flow.
        if (event.remotePort == 53 || event.remotePort == 853) return null

        // A flow with no identity domain, or with a domain the resolver cannot match, yields null.
        val domain = event.identityDomain ?: return null
        val recipient = RecipientResolver.resolve(domain) ?: return null
        // Recipients eligible for consent review (telemetry ingest) are left out here.
        if (recipient.confidence != "HIGH" || recipient.consentReviewEligible) return null

        return IdentifiedServiceReviewCandidate(
            domain = domain,
            organization = recipient.organization,
            service = recipient.service,
            category = recipient.category,
            identityEvidence = event.identitySource ?: "UNKNOWN",
            reason = "high-confidence recipient identity + exact-flow owner MATCH + background outbound write, without a telemetry-ingest classification",
        )
    }
}
