package com.telrevel.app

/** Fixed counts only; no app label, domain, reason, digest, or permission data. */
data class BehaviorNoveltySnapshot(
    val newUniquePackagePatterns: Int,
    val newAmbiguousOwnerPatterns: Int,
    val firstBackgroundPatterns: Int,
    val establishedTransitions: Int
)
