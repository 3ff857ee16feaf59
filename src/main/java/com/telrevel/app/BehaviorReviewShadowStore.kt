/*
 * Counts four kinds of novelty observations in their own preferences file, one integer per key.
 * Each record method adds one to its key through increment. snapshot reads all four counters, with
 * 0 for any missing key, and reset clears them back to that state. Synchronizing on the object
 * stops concurrent callers of these methods from losing counts between the read and the write in
 * increment.
 */
package com.telrevel.app

import android.content.Context
import android.content.SharedPreferences

/** Shared-preference persistence for [BehaviorReviewShadowSnapshot]. */
object BehaviorReviewShadowStore {
    private const val PREFS = "gatekeeper_behavior_review_shadow_v1"
    private const val NEW_BACKGROUND = "new_background"
    private const val KNOWN_FIRST_BACKGROUND = "known_first_background"
    private const val FOREGROUND_OR_UNKNOWN = "foreground_or_unknown"
    private const val AMBIGUOUS = "ambiguous"

    @Synchronized
    fun reset(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }

    @Synchronized
    fun recordNewBackground(context: Context) = increment(context, NEW_BACKGROUND)

    @Synchronized
    fun recordKnownFirstBackground(context: Context) = increment(context, KNOWN_FIRST_BACKGROUND)

    @Synchronized
    fun recordForegroundOrUnknown(context: Context) = increment(context, FOREGROUND_OR_UNKNOWN)

    @Synchronized
    fun recordAmbiguous(context: Context) = increment(context, AMBIGUOUS)

    @Synchronized
    fun snapshot(context: Context): BehaviorReviewShadowSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return BehaviorReviewShadowSnapshot(
            newBackgroundReviewCandidates = prefs.getInt(NEW_BACKGROUND, 0),
            knownFirstBackgroundReviewCandidates = prefs.getInt(KNOWN_FIRST_BACKGROUND, 0),
            foregroundOrUnknownNoveltyObserved = prefs.getInt(FOREGROUND_OR_UNKNOWN, 0),
            ambiguousNoveltyIneligible = prefs.getInt(AMBIGUOUS, 0)
        )
    }

    /**
     * Reads the current count, treating a missing key as 0, and writes the count plus one with
     * commit, which blocks until the write completes.
     */
    private fun increment(context: Context, key: String) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val next = prefs.getInt(key, 0) + 1
        prefs.edit().putInt(key, next).commit()
    }
}
