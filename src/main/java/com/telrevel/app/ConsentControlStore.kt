/*
 * Persists a single consent decision in private shared preferences and rebuilds it as a snapshot
 * on every read. setDecision replaces any earlier decision outright. beginSession checks the
 * stored decision against the policy about to run and arms ALLOW_ONCE, while expireAllowOnce and
 * revoke wipe the store. Every mutating method is synchronized on this object and uses commit, so
 * each write is on storage before snapshot reads it back. snapshot returns null when any required
 * field is missing or invalid, and the other methods treat that as no decision.
 */
package com.telrevel.app

import android.content.Context

object ConsentControlStore {
    const val SCHEMA = "gatekeeper-consent-control-v1"
    const val DEFAULT_POLICY = "NO_IMPLICIT_CONSENT"
    const val ALLOW_ONCE_PERSISTENCE = "UNTIL_USER_STOP_OR_UNCONTROLLED_SERVICE_END"
    const val PERSISTENT_DECISION_PERSISTENCE = "UNTIL_USER_REVOKES"
    const val SCOPE = "SELECTED_APP_ALL_OBSERVABLE_OUTBOUND_CONNECTIONS"
    const val GRANULARITY = "APP_SCOPE_PILOT"
    const val DESTINATION_GRANULARITY = "ONE_USER_SELECTED_EXACT_IPV4_ENDPOINT"

    private const val PREFS = "gatekeeper_consent_control_v1"
    private const val KEY_DECISION = "decision"
    private const val KEY_PACKAGE = "package"
    private const val KEY_LABEL = "label"
    private const val KEY_DECIDED_AT = "decided_at"
    private const val KEY_ALLOW_ONCE_ACTIVE = "allow_once_active"

    @Synchronized
    fun setDecision(
        context: Context,
        packageName: String,
        appLabel: String,
        decision: ConsentDecision,
        decidedAtEpochMs: Long = System.currentTimeMillis(),
    ): ConsentControlSnapshot {
        // Each failed precondition throws IllegalArgumentException; the app's own package and one
        // fixed excluded package can never be targets.
        require(packageName.isNotBlank()) { "consent package is required" }
        require(packageName != context.packageName) { "Gatekeeper cannot target itself" }
        require(packageName != "com.openai.chatgpt") { "ChatGPT remains outside the focused pilot communication path" }
        require(appLabel.isNotBlank()) { "consent app label is required" }
        require(decidedAtEpochMs > 0L) { "consent decision timestamp is invalid" }

        // The editor's clear runs before the puts, so keys from an earlier decision are dropped
        // and only one decision ever exists; allow_once_active starts false even for ALLOW_ONCE.
        val committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .putString(KEY_DECISION, decision.name)
            .putString(KEY_PACKAGE, packageName)
            .putString(KEY_LABEL, appLabel)
            .putLong(KEY_DECIDED_AT, decidedAtEpochMs)
            .putBoolean(KEY_ALLOW_ONCE_ACTIVE, false)
            .commit()
        require(committed) { "consent decision commit failed" }
        // The readback confirms that the stored values parse into a complete snapshot.
        return checkNotNull(snapshot(context)) { "consent decision readback failed" }
    }

    @Synchronized
    fun beginSession(context: Context, policy: GatekeeperPolicy): ConsentControlSnapshot {
        // A missing decision throws IllegalStateException, while a package or mode mismatch throws
        // IllegalArgumentException.
        val current = snapshot(context) ?: throw IllegalStateException("CONSENT_DECISION_REQUIRED")
        require(matchesPolicy(current, policy)) { "CONSENT_DECISION_POLICY_MISMATCH" }
        // Only the first session after an ALLOW_ONCE decision writes the flag; later calls while
        // it is already active write nothing.
        if (current.decision == ConsentDecision.ALLOW_ONCE && !current.allowOnceActive) {
            val committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ALLOW_ONCE_ACTIVE, true)
                .commit()
            require(committed) { "ALLOW_ONCE activation commit failed" }
        }
        return checkNotNull(snapshot(context)) { "consent session readback failed" }
    }

    /**
     * For example, a BLOCK_ALWAYS snapshot matches only a policy for the same package whose mode
     * is FOCUSED_BLOCK.
     */
    fun matchesPolicy(snapshot: ConsentControlSnapshot, policy: GatekeeperPolicy): Boolean {
        return policy.packageName == snapshot.packageName &&
            policy.mode == snapshot.expectedMode()
    }

    @Synchronized
    fun expireAllowOnce(context: Context): ConsentControlSnapshot? {
        // Returns the snapshot from before the clear, so the caller can report what expired; any
        // other decision is left in place and null is returned.
        val current = snapshot(context) ?: return null
        if (current.decision != ConsentDecision.ALLOW_ONCE) return null
        clear(context)
        return current
    }

    @Synchronized
    fun revoke(context: Context): ConsentControlSnapshot? {
        // Unlike expireAllowOnce, this clears a decision of any type.
        val current = snapshot(context) ?: return null
        clear(context)
        return current
    }

    @Synchronized
    fun snapshot(context: Context): ConsentControlSnapshot? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An absent key reads as empty text, which valueOf rejects; runCatching turns missing or
        // unknown names into null.
        val decision = runCatching {
            ConsentDecision.valueOf(preferences.getString(KEY_DECISION, "").orEmpty())
        }.getOrNull() ?: return null
        val packageName = preferences.getString(KEY_PACKAGE, null)?.takeIf(String::isNotBlank)
            ?: return null
        val appLabel = preferences.getString(KEY_LABEL, null)?.takeIf(String::isNotBlank)
            ?: return null
        // A missing timestamp defaults to 0 and is rejected in the same way as a non-positive one.
        val decidedAt = preferences.getLong(KEY_DECIDED_AT, 0L)
        if (decidedAt <= 0L) return null
        return ConsentControlSnapshot(
            schema = SCHEMA,
            decision = decision,
            packageName = packageName,
            appLabel = appLabel,
            scope = SCOPE,
            persistence = persistence(decision),
            decidedAtEpochMs = decidedAt,
            allowOnceActive = preferences.getBoolean(KEY_ALLOW_ONCE_ACTIVE, false),
        )
    }

    /**
     * The persistence label is derived from the decision and never stored.
     */
    fun persistence(decision: ConsentDecision): String = when (decision) {
        ConsentDecision.ALLOW_ONCE -> ALLOW_ONCE_PERSISTENCE
        ConsentDecision.ALLOW_ALWAYS,
        ConsentDecision.BLOCK_ALWAYS,
        -> PERSISTENT_DECISION_PERSISTENCE
    }

    fun expectedEffect(decision: ConsentDecision): String = when (decision) {
        ConsentDecision.ALLOW_ONCE,
        ConsentDecision.ALLOW_ALWAYS,
        -> "SELECTED_APP_FORWARDED_THROUGH_GATEKEEPER"
        ConsentDecision.BLOCK_ALWAYS -> "SELECTED_APP_PACKETS_DROPPED_BEFORE_REMOTE_FORWARD"
    }

    /**
     * Removes every key; require throws if commit reports failure.
     */
    private fun clear(context: Context) {
        val committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
        require(committed) { "consent decision clear failed" }
    }
}
