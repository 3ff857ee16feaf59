package com.telrevel.app

/**
 * Result of one BehaviorBaselineStore.observe call: the merged entry plus flags for transitions
 * that the sighting caused.
 */
data class BehaviorBaselineObservation(
    val entry: BehaviorBaselineEntry,
    val firstEver: Boolean,
    val firstBackgroundObservation: Boolean,
    val sourceUpgraded: Boolean,
    val isEstablished: Boolean,
    val becameEstablished: Boolean
)
