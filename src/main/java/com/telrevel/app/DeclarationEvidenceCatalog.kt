/*
 * Holds a fixed, in-memory list of declaration claims, each tying one package, or every package,
 * to a published privacy notice with its summary, excerpt, stance and stated evidence limit. The
 * list is built once when the object is first touched and never changes afterwards. Callers get
 * the claims that bear on an app through forPackage. contradictionEligibleForPackage runs the same
 * lookup, then keeps only the claims flagged as eligible for contradiction.
 */
package com.telrevel.app

/**
 * Versioned catalogue of declaration claims.
 */
object DeclarationEvidenceCatalog {
    /**
     * A compile-time label for the catalogue's contents as a whole, separate from the dates each
     * claim carries.
     */
    const val CATALOG_VERSION = "2026-09-05-v3"

    /**
     * An app-specific claim for the browser package. It shares its notice and URL with the next
     * claim but has its own id, so a comparison row can cite the analytics category apart from the
     * collection category.
     */
    private val samsungInternetAnalytics = DeclarationClaim(
        id = "SAMSUNG-INTERNET-US-2018-ANALYTICS",
        packageName = "com.sec.android.app.sbrowser",
        scope = "Samsung Internet browser",
        sourceName = "Samsung Internet: U.S. Privacy Notice",
        sourceUrl = "https://developer.samsung.com/internet/privacy-policy-us.html",
        effectiveDate = "2018-10-05",
        capturedAt = "2026-09-05",
        sourceReviewedAt = "2026-09-05",
        normalizedClaim = "Samsung Internet may use third-party analytics services, including Google Analytics, and analytics providers may collect information to evaluate use, administer the service, or diagnose technical issues.",
        normalizedSourceExcerpt = "The current Samsung Internet notice still states an October 5, 2018 effective date and describes third-party analytics, including Google Analytics, for service-use analysis, administration, and technical diagnosis.",
        claimType = "POSITIVE_DECLARATION",
        evidenceBoundary = "A positive declaration can establish that a behavior category was disclosed. It cannot prove that any specific encrypted request contained the declared data or served the declared purpose."
    )

    /**
     * The same notice as the claim above, recorded as a separate id for the data-collection
     * categories. Its evidenceLimit stresses that metadata can't show which category a request
     * carries.
     */
    private val samsungInternetCollection = DeclarationClaim(
        id = "SAMSUNG-INTERNET-US-2018-COLLECTION",
        packageName = "com.sec.android.app.sbrowser",
        scope = "Samsung Internet browser",
        sourceName = "Samsung Internet: U.S. Privacy Notice",
        sourceUrl = "https://developer.samsung.com/internet/privacy-policy-us.html",
        effectiveDate = "2018-10-05",
        capturedAt = "2026-09-05",
        sourceReviewedAt = "2026-09-05",
        normalizedClaim = "Samsung Internet may obtain browsing history, account identifiers, device information, app-usage information, and related browser-use information subject to the notice and user choices.",
        normalizedSourceExcerpt = "The current Samsung Internet notice describes collection categories including browsing history, Samsung Account ID, device information, app-usage information, and related browser-use information.",
        claimType = "POSITIVE_DECLARATION",
        evidenceBoundary = "Network metadata cannot establish which declared data category, if any, an encrypted request contains."
    )

    /**
     * A null packageName makes forPackage return this claim for every package, including a null
     * one. Its evidenceLimit marks it as weaker support than the app-specific claims above.
     */
    private val samsungGeneralAnalytics = DeclarationClaim(
        id = "SAMSUNG-US-2026-ANALYTICS",
        packageName = null,
        scope = "Samsung Services generally",
        sourceName = "Samsung Privacy Policy",
        sourceUrl = "https://www.samsung.com/us/account/privacy-policy/",
        effectiveDate = "2026-07-20",
        capturedAt = "2026-09-05",
        sourceReviewedAt = "2026-09-05",
        normalizedClaim = "Certain Samsung Services use third-party analytics services such as Google Analytics, Firebase Analytics, and Adobe Analytics to analyze service use and improve services.",
        normalizedSourceExcerpt = "Samsung's current U.S. privacy policy is effective July 20, 2026 and describes third-party analytics such as Google Analytics, Firebase Analytics, and Adobe Analytics for service analysis and improvement.",
        claimType = "POSITIVE_DECLARATION",
        evidenceBoundary = "This is a general Samsung Services declaration and is weaker evidence for a specific app than an app-specific notice."
    )

    /**
     * filter keeps list order, so app-specific claims always come before the general one. For
     * example, forPackage on the browser package returns all three, while forPackage on any other
     * name, or on null, returns only the general claim.
     */
    val claims: List<DeclarationClaim> = listOf(
        samsungInternetAnalytics,
        samsungInternetCollection,
        samsungGeneralAnalytics
    )

    /** Claims without a package name apply to every package. */
    fun forPackage(packageName: String?): List<DeclarationClaim> = claims.filter { claim ->
        claim.packageName == null || claim.packageName == packageName
    }

    /**
     * Reads the contradictionEligible flag that each DeclarationClaim carries. None of the three
     * claims here sets it by name. The result keeps the order from forPackage and is empty when no
     * matching claim has the flag.
     */
    fun contradictionEligibleForPackage(packageName: String?): List<DeclarationClaim> =
        forPackage(packageName).filter { it.contradictionEligible }
}
