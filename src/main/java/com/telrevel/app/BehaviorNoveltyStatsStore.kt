/*
 * Keeps four session counters in a private SharedPreferences file and returns them as a
 * BehaviorNoveltySnapshot. Each record method bumps one key through increment, reset clears the
 * whole file, and snapshot reads all four keys, using 0 for any key never written. Every public
 * method locks the same object monitor, so an increment's read and write cannot interleave with
 * another call.
 */
package com.telrevel.app

import android.content.Context

/**
 * Fixed-shape counters for the current session.
 *
 * These values contain no app name, network, reason, or profile
 * diagnostics; they are plain integer preferences.
 */
object BehaviorNoveltyStatsStore {
    private const val PREFS = "gatekeeper_behavior_novelty_session_v1"
    private const val NEW_UNIQUE = "new_unique"
    private const val NEW_AMBIGUOUS = "new_ambiguous"
    private const val FIRST_BACKGROUND = "first_background"
    private const val ESTABLISHED = "established"

    @Synchronized
    fun reset(context: Context) {
        // commit writes synchronously, so a snapshot taken right after reset sees all zeros.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Synchronized
    fun recordNewDestination(context: Context, uniquePackage: Boolean) {
        // Each new destination bumps exactly one of the two counters, chosen by uniquePackage.
        increment(context, if (uniquePackage) NEW_UNIQUE else NEW_AMBIGUOUS)
    }

    @Synchronized
    fun recordFirstBackground(context: Context) {
        increment(context, FIRST_BACKGROUND)
    }

    @Synchronized
    fun recordEstablished(context: Context) {
        increment(context, ESTABLISHED)
    }

    @Synchronized
    fun snapshot(context: Context): BehaviorNoveltySnapshot {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return BehaviorNoveltySnapshot(
            newUniquePackagePatterns = preferences.getInt(NEW_UNIQUE, 0),
            newAmbiguousOwnerPatterns = preferences.getInt(NEW_AMBIGUOUS, 0),
            firstBackgroundPatterns = preferences.getInt(FIRST_BACKGROUND, 0),
            establishedTransitions = preferences.getInt(ESTABLISHED, 0)
        )
    }

    private fun increment(context: Context, key: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = preferences.getInt(key, 0)
        preferences.edit().putInt(key, current + 1).commit()
    }
}
