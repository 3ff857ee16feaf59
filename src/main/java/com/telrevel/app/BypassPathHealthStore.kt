/*
 * Persists the latest snapshot in a private SharedPreferences file, one key per field, and reads
 * it back. The monitor writes through save and clear, while snapshot() lets any reader get the
 * last value without holding the monitor.
 */
package com.telrevel.app

import android.content.Context
import android.content.SharedPreferences

object BypassPathHealthStore {
    private const val PREFS = "gatekeeper_bypass_path_health"
    private const val KEY_STATUS = "status"
    private const val KEY_NETWORK = "network"
    private const val KEY_CANDIDATE_COUNT = "candidate_count"
    private const val KEY_INTERNET = "internet"
    private const val KEY_VALIDATED = "validated"
    private const val KEY_OBSERVED_AT = "observed_at"

    /**
     * apply() commits to disk asynchronously, but later reads in the same process already see the
     * new values.
     */
    fun save(context: Context, snapshot: BypassPathHealthSnapshot) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STATUS, snapshot.status)
            .putString(KEY_NETWORK, snapshot.network)
            .putInt(KEY_CANDIDATE_COUNT, snapshot.candidateCount)
            .putBoolean(KEY_INTERNET, snapshot.internetCapability)
            .putBoolean(KEY_VALIDATED, snapshot.validated)
            .putLong(KEY_OBSERVED_AT, snapshot.observedAt)
            .apply()
    }

    /**
     * Removes every key, so snapshot() returns its defaults until the next save.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Missing keys give status NOT_OBSERVED, network UNKNOWN, 0 candidates and observedAt 0, so a
     * reader can tell "never observed" apart from a real NO_NON_VPN_INTERNET_NETWORK result.
     */
    fun snapshot(context: Context): BypassPathHealthSnapshot {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return BypassPathHealthSnapshot(
            status = prefs.getString(KEY_STATUS, "NOT_OBSERVED") ?: "NOT_OBSERVED",
            network = prefs.getString(KEY_NETWORK, "UNKNOWN") ?: "UNKNOWN",
            candidateCount = prefs.getInt(KEY_CANDIDATE_COUNT, 0),
            internetCapability = prefs.getBoolean(KEY_INTERNET, false),
            validated = prefs.getBoolean(KEY_VALIDATED, false),
            observedAt = prefs.getLong(KEY_OBSERVED_AT, 0L)
        )
    }
}
