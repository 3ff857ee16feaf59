/*
 * Saves the user's chosen GatekeeperPolicy (mode, target package and app label) in private shared
 * preferences and reads it back. When reading, load maps older stored mode names onto the current
 * enum constants.
 */
package com.telrevel.app

import android.content.Context

object GatekeeperPolicyStore {
    private const val PREFS = "gatekeeper_policy"
    private const val KEY_MODE = "mode"
    private const val KEY_PACKAGE = "package"
    private const val KEY_LABEL = "label"

    fun load(context: Context): GatekeeperPolicy {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val modeName = prefs.getString(KEY_MODE, GatekeeperMode.FOCUSED_BLOCK.name)
        // The older names "FOCUSED_APP" and "FULL_DEVICE" map to their renamed constants. Any
        // other name that is null or unknown makes valueOf throw, and the result falls back to
        // FOCUSED_BLOCK.
        val mode = when (modeName) {
            "FOCUSED_APP" -> GatekeeperMode.FOCUSED_BLOCK
            "FULL_DEVICE" -> GatekeeperMode.FULL_DEVICE_DROP
            else -> runCatching { GatekeeperMode.valueOf(modeName.orEmpty()) }
                .getOrDefault(GatekeeperMode.FOCUSED_BLOCK)
        }
        return GatekeeperPolicy(
            mode = mode,
            packageName = prefs.getString(KEY_PACKAGE, null),
            appLabel = prefs.getString(KEY_LABEL, null),
        )
    }

    fun save(context: Context, policy: GatekeeperPolicy) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putString(KEY_MODE, policy.mode.name)
            // A null field removes its key, so a later load returns null instead of a stale
            // earlier value.
            if (policy.packageName == null) remove(KEY_PACKAGE) else putString(KEY_PACKAGE, policy.packageName)
            if (policy.appLabel == null) remove(KEY_LABEL) else putString(KEY_LABEL, policy.appLabel)
            // This bare apply() resolves to SharedPreferences.Editor.apply, so the edit is written
            // asynchronously after save returns.
            apply()
        }
    }
}
