/*
 * One domain's comparison result, holding its status, the matching declaration claim id or null, a
 * reason and an evidence limit.
 */
package com.telrevel.app

data class DeclarationComparisonRow(
    val domain: String,
    val identityEvidence: String,
    val organization: String?,
    val service: String?,
    val category: String?,
    val status: DeclarationComparisonStatus,
    val declarationClaimId: String?,
    val reason: String,
    val evidenceLimit: String,
    val lastSeen: Long
)
