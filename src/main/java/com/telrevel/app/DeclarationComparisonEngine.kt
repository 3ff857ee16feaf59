/*
 * Turns observed flow events into rows that relate each flow's destination to the declarations
 * catalogued for the app. Only non-DNS events with a destination domain and outbound bytes are
 * kept. Each domain is normalized and resolved to a recipient, and then one of four ordered cases
 * picks the status and the catalog claim id. Flows with exact owner matches are compared only for
 * the browser package, split by recipient organization. Rows come back newest first.
 */
package com.telrevel.app

object DeclarationComparisonEngine {
    private const val SAMSUNG_BROWSER_PACKAGE = "com.sec.android.app.sbrowser"

    /**
     * A null packageName never equals the browser constant, so its owned flows always get the
     * fallback row.
     */
    fun compare(packageName: String?, events: List<FlowEvent>): List<DeclarationComparisonRow> {
        val samsungInternetClaims = DeclarationEvidenceCatalog.forPackage(packageName)
        // Claims are picked by fixed ids; if the catalog has no such claim, the row carries a null
        // declarationClaimId instead of failing.
        val samsungInternetAnalyticsClaim = samsungInternetClaims.firstOrNull { claim -> claim.id == "SAMSUNG-INTERNET-US-2018-ANALYTICS" }
        val samsungInternetDataClaim = samsungInternetClaims.firstOrNull { claim -> claim.id == "SAMSUNG-INTERNET-US-2018-COLLECTION" }
        return events
            .asSequence()
            .filter { event -> event.dnsQuestion == null }
            .filter { event -> !event.identityDomain.isNullOrBlank() }
            .filter { event -> event.outboundBytesObserved > 0L }
            .map { event ->
                val domain = BehaviorBaselineStore.normalizeDomain(event.identityDomain.orEmpty())
                // An unresolved domain gives a null recipient; for the browser package, its null
                // organization is not equal to "Samsung Electronics", so it falls into the
                // non-Samsung branch.
                val recipient = RecipientResolver.resolve(domain)
                // Any other status, including null, counts as not owned.
                val ownerMatched = event.attributionStatus == "MATCH"
                // Cases are checked in order, so an unowned flow is INSUFFICIENT_EVIDENCE even for
                // the browser package.
                when {
                    !ownerMatched -> DeclarationComparisonRow(
                        domain = domain,
                        identityEvidence = event.identitySource ?: "UNKNOWN",
                        organization = recipient?.organization,
                        service = recipient?.service,
                        category = recipient?.category,
                        status = DeclarationComparisonStatus.INSUFFICIENT_EVIDENCE,
                        declarationClaimId = null,
                        reason = "The flow does not have exact-flow owner UID MATCH evidence, so Gatekeeper will not compare it to an app declaration.",
                        evidenceLimit = "Selected-app VPN policy scope is context only when exact per-flow ownership is unavailable.",
                        lastSeen = event.lastSeen
                    )
                    // Example: a browser flow to a domain that resolves to an analytics firm, or
                    // to no recipient at all, lands here with the analytics claim id.
                    packageName == SAMSUNG_BROWSER_PACKAGE &&
                        recipient?.organization != "Samsung Electronics" -> DeclarationComparisonRow(
                        domain = domain,
                        identityEvidence = event.identitySource ?: "UNKNOWN",
                        organization = recipient?.organization,
                        service = recipient?.service,
                        category = recipient?.category,
                        status = DeclarationComparisonStatus.ORIGIN_NOT_ESTABLISHED,
                        declarationClaimId = samsungInternetAnalyticsClaim?.id,
                        reason = "Samsung Browser owns the socket, but browser traffic can be initiated by webpage content. Gatekeeper cannot attribute this third-party request to Samsung browser code rather than the visited site.",
                        evidenceLimit = "UID ownership proves process ownership, not business-purpose origin or webpage-versus-browser-code origin.",
                        lastSeen = event.lastSeen
                    )
                    // Only recipients whose organization is exactly "Samsung Electronics" reach
                    // this case; it cites the collection claim rather than the analytics one.
                    packageName == SAMSUNG_BROWSER_PACKAGE &&
                        recipient?.organization == "Samsung Electronics" -> DeclarationComparisonRow(
                        domain = domain,
                        identityEvidence = event.identitySource ?: "UNKNOWN",
                        organization = recipient?.organization,
                        service = recipient?.service,
                        category = recipient?.category,
                        status = DeclarationComparisonStatus.ALIGNED_SERVICE_CONTEXT,
                        declarationClaimId = samsungInternetDataClaim?.id,
                        reason = "A Samsung-owned browser/service destination is compatible with Samsung Internet's positive declaration that the service may obtain browser/device/use information. This is context alignment, not payload proof.",
                        evidenceLimit = "Encrypted payload meaning, exact data category, purpose, necessity, and remote processing remain UNKNOWN.",
                        lastSeen = event.lastSeen
                    )
                    else -> DeclarationComparisonRow(
                        domain = domain,
                        identityEvidence = event.identitySource ?: "UNKNOWN",
                        organization = recipient?.organization,
                        service = recipient?.service,
                        category = recipient?.category,
                        status = DeclarationComparisonStatus.INSUFFICIENT_EVIDENCE,
                        declarationClaimId = null,
                        reason = "No declaration rule is strong enough to compare this retained flow without overreaching.",
                        evidenceLimit = "Gatekeeper does not infer contradiction from an unclassified or weakly scoped declaration relationship.",
                        lastSeen = event.lastSeen
                    )
                }
            }
            .sortedByDescending { row -> row.lastSeen }
            .toList()
    }
}
