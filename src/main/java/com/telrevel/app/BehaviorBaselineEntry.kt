/*
 * Tallies one package's contacts with one domain over time, split by the app's visibility.
 */
package com.telrevel.app

data class BehaviorBaselineEntry(
    val packageName: String,
    val domain: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val observationCount: Int,
    val strongestIdentitySource: String,
    val foregroundCount: Int,
    val backgroundCount: Int,
    val unknownVisibilityCount: Int,
)
