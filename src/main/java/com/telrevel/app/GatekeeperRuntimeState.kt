/*
 * Keeps its own preferences file recording whether a protection session should currently be
 * running, with that session's id, start time, version tag, mode and package. markActive stamps a
 * fresh session. clearExpectedActive only lowers the flag, so snapshot can still read the last
 * session's details. Both writers use commit() to reach storage before returning and are
 * synchronized against each other, while snapshot reads without that lock.
 */
package com.telrevel.app

import android.content.Context

/**
 * Records the runtime state Gatekeeper intentionally requested.
 */
object GatekeeperRuntimeState {
    private const val PREFS = "gatekeeper_runtime_state"
    private const val KEY_EXPECTED_ACTIVE = "expected_active"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_STARTED_AT = "started_at"
    private const val KEY_VERSION = "version"
    private const val KEY_MODE = "mode"
    private const val KEY_PACKAGE = "package"

    @Synchronized
    fun markActive(context: Context, policy: GatekeeperPolicy) {
        val startedAt = System.currentTimeMillis()
        // The id joins the version tag stored below with the start time, so a start at 1000 ms
        // gives "0.6.11-1000".
        val sessionId = "${GatekeeperConstants.VERSION}-$startedAt"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_EXPECTED_ACTIVE, true)
            .putString(KEY_SESSION_ID, sessionId)
            .putLong(KEY_STARTED_AT, startedAt)
            .putString(KEY_VERSION, GatekeeperConstants.VERSION)
            .putString(KEY_MODE, policy.mode.name)
            .putString(KEY_PACKAGE, policy.packageName)
            .commit()
    }

    @Synchronized
    fun clearExpectedActive(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_EXPECTED_ACTIVE, false)
            .commit()
    }

    /**
     * A file that was never written reads as expectedActive false, startedAt 0 and null strings.
     */
    fun snapshot(context: Context): Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(
            expectedActive = prefs.getBoolean(KEY_EXPECTED_ACTIVE, false),
            sessionId = prefs.getString(KEY_SESSION_ID, null),
            startedAt = prefs.getLong(KEY_STARTED_AT, 0L),
            version = prefs.getString(KEY_VERSION, null),
            mode = prefs.getString(KEY_MODE, null),
            packageName = prefs.getString(KEY_PACKAGE, null),
        )
    }

    data class Snapshot(
        val expectedActive: Boolean,
        val sessionId: String?,
        val startedAt: Long,
        val version: String?,
        val mode: String?,
        val packageName: String?,
    )
}
