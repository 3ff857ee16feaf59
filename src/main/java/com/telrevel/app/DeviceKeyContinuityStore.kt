/*
 * Pins a signing-key fingerprint on first use, then compares each later fingerprint against that
 * pin. The first valid call stores the lowercase SHA-256 hex and the current time in private
 * preferences, and later calls compare against them. Every path returns a
 * DeviceKeyContinuityResult instead of throwing, and every refusal carries STATUS_MISMATCH with
 * ACTION_REFUSED. Nothing in this object changes or clears a stored baseline, so once a mismatch
 * or corrupt baseline is found, each later call refuses too.
 */
package com.telrevel.app

import android.content.Context

object DeviceKeyContinuityStore {
    const val SCHEMA = "gatekeeper-key-continuity-v1"
    const val STATUS_TOFU_ESTABLISHED = "TOFU_ESTABLISHED"
    const val STATUS_MATCH = "MATCH"
    const val STATUS_MISMATCH = "MISMATCH"
    const val ACTION_ESTABLISHED = "ESTABLISHED"
    const val ACTION_REUSED = "REUSED"
    const val ACTION_REFUSED = "REFUSED"

    private const val PREFS_NAME = "gatekeeper-device-key-continuity-v1"
    private const val KEY_TRUSTED_ID = "trusted_key_id_sha256"
    private const val KEY_ESTABLISHED_AT = "baseline_established_at_epoch_ms"

    fun verifyOrEstablish(context: Context, currentKeyIdSha256: String): DeviceKeyContinuityResult {
        // Exactly 64 lowercase hex characters are required, so uppercase hex is refused. This
        // check runs before the preferences are read, so a malformed fingerprint can never become
        // the baseline.
        if (!currentKeyIdSha256.matches(Regex("[0-9a-f]{64}"))) {
            return DeviceKeyContinuityResult(false,
                "current signing-key fingerprint is not canonical lowercase SHA-256 hex",
                SCHEMA, STATUS_MISMATCH, "UNKNOWN", 0L, ACTION_REFUSED)
        }

        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedId = preferences.getString(KEY_TRUSTED_ID, null)
        // A missing timestamp reads as 0, which the check below treats as invalid.
        val storedAt = preferences.getLong(KEY_ESTABLISHED_AT, 0L)

        // First use: trust the current key and record it as the baseline.
        if (storedId == null) {
            val establishedAt = System.currentTimeMillis()
            val persisted = preferences.edit()
                .putString(KEY_TRUSTED_ID, currentKeyIdSha256)
                .putLong(KEY_ESTABLISHED_AT, establishedAt)
                .commit()
            // If the commit fails, nothing is trusted and the result reports UNKNOWN with
            // timestamp 0.
            if (!persisted) {
                return DeviceKeyContinuityResult(false,
                    "failed to persist device-key continuity baseline",
                    SCHEMA, STATUS_MISMATCH, "UNKNOWN", 0L, ACTION_REFUSED)
            }
            return DeviceKeyContinuityResult(true, "TOFU baseline established",
                SCHEMA, STATUS_TOFU_ESTABLISHED, currentKeyIdSha256, establishedAt, ACTION_ESTABLISHED)
        }

        // A stored id that is no longer canonical, or an id stored without a positive timestamp,
        // is refused rather than re-established. The stored values are reported as they are.
        if (!storedId.matches(Regex("[0-9a-f]{64}")) || storedAt <= 0L) {
            return DeviceKeyContinuityResult(false,
                "stored device-key continuity baseline metadata is invalid",
                SCHEMA, STATUS_MISMATCH, storedId, storedAt, ACTION_REFUSED)
        }

        // Both values have passed the lowercase-hex check, so plain string equality is an exact
        // fingerprint comparison.
        if (storedId != currentKeyIdSha256) {
            return DeviceKeyContinuityResult(false,
                "current AndroidKeyStore signing key does not match trusted continuity baseline",
                SCHEMA, STATUS_MISMATCH, storedId, storedAt, ACTION_REFUSED)
        }

        // The original establishment time is returned unchanged; a match never refreshes the
        // baseline.
        return DeviceKeyContinuityResult(true, "MATCH", SCHEMA, STATUS_MATCH, storedId, storedAt, ACTION_REUSED)
    }
}
