/*
 * Keeps per-session evidence in a private SharedPreferences file. reset clears it and stamps a
 * start time. The record methods either bump integer counters or update a JSON map of per-flow
 * owner-UID status. snapshot reads everything back as SessionEvidenceStats. Writes hold the
 * object's lock so read-modify-write updates don't interleave; snapshot reads without it.
 */
package com.telrevel.app

import android.content.Context
import org.json.JSONObject

object SessionEvidenceStatsStore {
    private const val PREFS = "gatekeeper_session_evidence_stats"
    private const val KEY_STARTED_AT = "started_at"
    private const val KEY_BACKGROUND_STARTS = "background_starts"
    private const val KEY_BACKGROUND_RESPONSES = "background_responses"
    private const val KEY_OUTBOUND_FLOWS = "outbound_flows"
    private const val KEY_BACKGROUND_OUTBOUND_FLOWS = "background_outbound_flows"
    private const val KEY_OWNER_FLOW_STATUS = "owner_flow_status_json"

    @Synchronized
    fun reset(context: Context, startedAt: Long = System.currentTimeMillis()) {
        // Clearing before putting the start time drops every counter and the owner-status map, so
        // counts restart from zero.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .putLong(KEY_STARTED_AT, startedAt)
            .apply()
    }

    @Synchronized
    fun recordBackgroundDestinationStart(context: Context) = increment(context, KEY_BACKGROUND_STARTS)

    @Synchronized
    fun recordBackgroundRemoteResponse(context: Context) = increment(context, KEY_BACKGROUND_RESPONSES)

    @Synchronized
    fun recordOutboundFlow(context: Context) = increment(context, KEY_OUTBOUND_FLOWS)

    @Synchronized
    fun recordBackgroundOutboundFlow(context: Context) = increment(context, KEY_BACKGROUND_OUTBOUND_FLOWS)

    @Synchronized
    fun recordOwnerUidResult(context: Context, flowKey: String, status: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value that fails to parse is treated as an empty map, so the next write
        // replaces it.
        val map = runCatching {
            JSONObject(prefs.getString(KEY_OWNER_FLOW_STATUS, "{}") ?: "")
        }.getOrDefault(JSONObject())
        // An unseen flow starts at POLICY_ONLY, so a status ranked 0, such as an unrecognised
        // string, leaves POLICY_ONLY stored.
        val previous = map.optString(flowKey, "POLICY_ONLY")
        // Example: UNKNOWN (2) beats POLICY_ONLY (1), MATCH (3) then beats UNKNOWN, MISMATCH (4)
        // beats MATCH, and a later MATCH leaves MISMATCH in place.
        val next = if (rank(status) > rank(previous)) status else previous
        map.put(flowKey, next)
        prefs.edit().putString(KEY_OWNER_FLOW_STATUS, map.toString()).apply()
    }

    fun snapshot(context: Context): SessionEvidenceStats {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val values = runCatching {
            val map = JSONObject(prefs.getString(KEY_OWNER_FLOW_STATUS, "{}") ?: "")
            val result = ArrayList<String>()
            val keys = map.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result.add(map.optString(key, "UNKNOWN"))
            }
            result
        }.getOrDefault(emptyList())
        // Flows still at POLICY_ONLY, or holding any other string, fall into none of the three
        // owner-UID counts, and missing counters read as 0.
        return SessionEvidenceStats(
            startedAt = prefs.getLong(KEY_STARTED_AT, 0L),
            backgroundDestinationStarts = prefs.getInt(KEY_BACKGROUND_STARTS, 0),
            backgroundRemoteResponses = prefs.getInt(KEY_BACKGROUND_RESPONSES, 0),
            outboundFlows = prefs.getInt(KEY_OUTBOUND_FLOWS, 0),
            backgroundOutboundFlows = prefs.getInt(KEY_BACKGROUND_OUTBOUND_FLOWS, 0),
            ownerUidMatches = values.count { it == "MATCH" },
            ownerUidUnknown = values.count { it == "UNKNOWN" },
            ownerUidMismatches = values.count { it == "MISMATCH" }
        )
    }

    // A flow keeps the highest-ranked status it has been given.
    private fun rank(value: String): Int = when (value) {
        "MATCH" -> 3
        "MISMATCH" -> 4
        "UNKNOWN" -> 2
        "POLICY_ONLY" -> 1
        else -> 0
    }

    private fun increment(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reads and rewrites the count without a lock of its own; the callers' synchronization
        // keeps two increments from losing one.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }
}
