/*
 * Describes a recipient of data by organization, service and category, with how confident that
 * identification is and why.
 */
package com.telrevel.app

/**
 * Omitted fields default to not consent-review eligible, the legacy local ruleset reference and no
 * capture time.
 */
data class RecipientIdentity(
    val organization: String,
    val service: String,
    val category: String,
    val confidence: String,
    val basis: String,
    val consentReviewEligible: Boolean = false,
    val evidenceRef: String = "LEGACY_LOCAL_RULESET",
    val evidenceCapturedAt: String? = null,
)
