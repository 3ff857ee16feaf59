/*
 * Keeps only the latest forward-DNS health snapshot in private shared preferences, with one key
 * per field, so each save replaces the previous record.
 */
package com.telrevel.app

import android.content.Context

object ForwardDnsHealthStore {
    private const val PREFS = "gatekeeper_forward_dns_health"
    private const val KEY_STATUS = "status"
    private const val KEY_SELECTED_DNS = "selected_dns"
    private const val KEY_REPORTED_DNS = "reported_dns"
    private const val KEY_DETAIL = "detail"
    private const val KEY_OBSERVED_AT = "observed_at"

    /**
     * Writes all five fields through one editor; apply saves to disk in the background and does
     * not report failure.
     */
    fun save(context: Context, snapshot: ForwardDnsHealthSnapshot) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATUS, snapshot.status)
            .putString(KEY_SELECTED_DNS, snapshot.selectedDns)
            .putString(KEY_REPORTED_DNS, snapshot.reportedDns)
            .putString(KEY_DETAIL, snapshot.detail)
            .putLong(KEY_OBSERVED_AT, snapshot.observedAt)
            .apply()
    }

    /**
     * Missing keys fall back to NOT_OBSERVED, UNKNOWN and 0, so a snapshot is returned even before
     * the first save; the elvis defaults also cover a stored null.
     */
    fun snapshot(context: Context): ForwardDnsHealthSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return ForwardDnsHealthSnapshot(
            status = prefs.getString(KEY_STATUS, "NOT_OBSERVED") ?: "NOT_OBSERVED",
            selectedDns = prefs.getString(KEY_SELECTED_DNS, "UNKNOWN") ?: "UNKNOWN",
            reportedDns = prefs.getString(KEY_REPORTED_DNS, "UNKNOWN") ?: "UNKNOWN",
            detail = prefs.getString(KEY_DETAIL, "UNKNOWN") ?: "UNKNOWN",
            observedAt = prefs.getLong(KEY_OBSERVED_AT, 0L)
        )
    }
}
