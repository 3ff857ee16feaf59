/*
 * Flags a non-DNS flow for review when it has a MATCH attribution, sent background outbound bytes,
 * and went to an Internet domain that RecipientResolver cannot resolve. Any failed check returns
 * null.
 */
package com.telrevel.app

object BackgroundEgressReviewClassifier {
    fun classify(event: FlowEvent): BackgroundEgressReviewCandidate? {
        if (event.dnsQuestion != null) return null
        if (event.backgroundOutboundBytesObserved <= 0L) return null
        if (event.attributionStatus != "MATCH") return null
        if (event.destinationScope != "Internet destination") return null
        // Ports 53 and 853 are plain DNS and DNS over TLS.
        if (event.remotePort == 53 || event.remotePort == 853) return null
        val domain = event.identityDomain ?: return null
        if (RecipientResolver.resolve(domain) != null) return null
        return BackgroundEgressReviewCandidate(
            domainContext = domain,
            identityEvidence = event.identitySource ?: "UNKNOWN",
            reason = "unclassified Internet destination + exact-flow owner MATCH + native outbound write while selected app was BACKGROUND"
        )
    }
}
