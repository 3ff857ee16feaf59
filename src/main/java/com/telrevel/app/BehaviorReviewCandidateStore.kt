/*
 * Keeps a capped, deduplicated list of background review candidates in shared preferences, stored
 * as one JSON array string. record filters its input by subject type, app state and reason,
 * normalizes subject and domain, and hashes them with the reason into an id. It prepends a new
 * record only if that id is absent, then rewrites the whole array. read and snapshot parse the
 * same string through readInternal, and snapshot tallies totals per session and per reason. All
 * public methods synchronize on the object, so each read-modify-write finishes before another
 * starts.
 */
package com.telrevel.app

import android.content.Context
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persistent ledger of review candidates observed while an app is in the background.
 *
 * The ledger:
 * - keeps at most [MAX_RECORDS] entries, newest first,
 * - stores one entry per subject/domain/reason combination (keyed by a SHA-256 hash),
 * - only accepts eligible subject types and reasons for apps in the BACKGROUND state.
 */
object BehaviorReviewCandidateStore {
    private const val PREFS = "gatekeeper_behavior_review_candidate_ledger_v1"
    private const val KEY_RECORDS = "records_json"
    /**
     * When the list grows past this, entries are dropped from the tail, which holds the oldest.
     */
    private const val MAX_RECORDS = 200

    private val ELIGIBLE_SUBJECT_TYPES = setOf("UNIQUE_PACKAGE", "FOCUSED_POLICY_PACKAGE")
    private val ELIGIBLE_REASONS = setOf(
        "NEW_DESTINATION_FIRST_SEEN_WHILE_BACKGROUND",
        "KNOWN_DESTINATION_FIRST_OBSERVED_IN_BACKGROUND"
    )

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun record(
        context: Context,
        subject: String,
        subjectType: String,
        ownerUid: Int?,
        domain: String,
        destination: String,
        identityEvidence: String,
        appState: String,
        appStateSource: String,
        reason: String,
        recordedAt: Long = System.currentTimeMillis()
    ): Boolean {
        // Rejected input returns false without touching storage. Only exact, case-sensitive
        // matches of the allowed subject types, the allowed reasons and "BACKGROUND" pass.
        if (!ELIGIBLE_SUBJECT_TYPES.contains(subjectType)) return false
        if (appState != "BACKGROUND") return false
        if (!ELIGIBLE_REASONS.contains(reason)) return false

        val normalizedSubject = subject.trim()
        // For example, " Example.COM. " becomes "example.com", so case and trailing-dot variants
        // share one id. The subject is only trimmed, so its case still matters.
        val normalizedDomain = domain.trim().trimEnd('.').lowercase(Locale.ROOT)
        if (normalizedSubject.isBlank() || normalizedDomain.isBlank()) return false

        // The session id is stored on the record but is not part of the id, so the same subject,
        // domain and reason seen in a later session is rejected as a duplicate.
        val sessionId = GatekeeperRuntimeState.snapshot(context).sessionId ?: "UNKNOWN"
        // The id is the hex SHA-256 of the pipe-joined triple. Destination, owner uid and evidence
        // do not affect it, so a record keeps the values from its first sighting.
        val id = sha256("$normalizedSubject|$normalizedDomain|$reason")
        val existing = readInternal(context).toMutableList()
        // A duplicate returns false and leaves the stored record unchanged.
        if (existing.any { it.id == id }) return false

        // Inserting at index 0 keeps the list newest first.
        existing.add(
            0,
            BehaviorReviewCandidateRecord(
                id = id,
                recordedAt = recordedAt,
                sessionId = sessionId,
                subject = normalizedSubject,
                subjectType = subjectType,
                ownerUid = ownerUid,
                domain = normalizedDomain,
                destination = destination,
                identityEvidence = identityEvidence,
                appStateSource = appStateSource,
                reason = reason
            )
        )
        // Only one record is added per call, so from a full list this removes one: 200 stored plus
        // 1 new gives 201, and the last is removed.
        while (existing.size > MAX_RECORDS) existing.removeAt(existing.lastIndex)
        // commit blocks until the preferences are written, so the rewrite is on disk before true
        // is returned.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_RECORDS, toJson(existing).toString())
            .commit()
        return true
    }

    @Synchronized
    fun read(context: Context): List<BehaviorReviewCandidateRecord> = readInternal(context)

    @Synchronized
    fun snapshot(context: Context): BehaviorReviewCandidateLedgerSnapshot {
        val records = readInternal(context)
        // currentSessionCount is 0 when the runtime state has no session id, even though records
        // saved in that case carry "UNKNOWN".
        val currentSession = GatekeeperRuntimeState.snapshot(context).sessionId
        return BehaviorReviewCandidateLedgerSnapshot(
            retainedEligibleCandidates = records.size,
            currentEpochEligibleCandidates = currentSession?.let { sessionId -> records.count { it.sessionId == sessionId } } ?: 0,
            newBackgroundCandidates = records.count { it.reason == "NEW_DESTINATION_FIRST_SEEN_WHILE_BACKGROUND" },
            knownFirstBackgroundCandidates = records.count { it.reason == "KNOWN_DESTINATION_FIRST_OBSERVED_IN_BACKGROUND" }
        )
    }

    private fun readInternal(context: Context): List<BehaviorReviewCandidateRecord> {
        // A missing key yields "[]", and orEmpty covers a null result.
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RECORDS, "[]").orEmpty()
        if (json.isBlank()) return emptyList()
        // Any parse failure, such as text that is not a JSON array, makes the whole read return an
        // empty list. The next successful record then overwrites the stored text starting from
        // that empty list.
        return runCatching {
            val array = JSONArray(json)
            val out = mutableListOf<BehaviorReviewCandidateRecord>()
            for (index in 0 until array.length()) {
                // Array elements that are not JSON objects are skipped.
                val item = array.optJSONObject(index) ?: continue
                out.add(
                    BehaviorReviewCandidateRecord(
                        id = item.optString("id", ""),
                        recordedAt = item.optLong("recordedAt"),
                        sessionId = item.optString("sessionId", "UNKNOWN"),
                        subject = item.optString("subject", ""),
                        subjectType = item.optString("subjectType", ""),
                        ownerUid = if (item.has("ownerUid") && !item.isNull("ownerUid")) item.optInt("ownerUid") else null,
                        domain = item.optString("domain", ""),
                        destination = item.optString("destination", ""),
                        identityEvidence = item.optString("identityEvidence", "UNKNOWN"),
                        appStateSource = item.optString("appStateSource", "UNKNOWN"),
                        reason = item.optString("reason", "")
                    )
                )
            }
            // This filter reapplies record's eligibility rules to stored data, so entries whose
            // fields fell back to "" are dropped. Because record rewrites from this filtered list,
            // dropped entries also vanish from storage on the next insert.
            out.filter {
                it.subjectType in ELIGIBLE_SUBJECT_TYPES &&
                    it.reason in ELIGIBLE_REASONS &&
                    it.subject.isNotBlank() &&
                    it.domain.isNotBlank()
            }
        }.getOrDefault(emptyList())
    }

    @Throws(JSONException::class)
    private fun toJson(records: List<BehaviorReviewCandidateRecord>): JSONArray {
        val array = JSONArray()
        for (record in records) {
            array.put(
                JSONObject().apply {
                    put("id", record.id)
                    put("recordedAt", record.recordedAt)
                    put("sessionId", record.sessionId)
                    put("subject", record.subject)
                    put("subjectType", record.subjectType)
                    // JSONObject.put with a null value removes the key, so JSONObject.NULL is
                    // written to keep "ownerUid" present.
                    if (record.ownerUid == null) put("ownerUid", JSONObject.NULL) else put("ownerUid", record.ownerUid)
                    put("domain", record.domain)
                    put("destination", record.destination)
                    put("identityEvidence", record.identityEvidence)
                    put("appStateSource", record.appStateSource)
                    put("reason", record.reason)
                }
            )
        }
        return array
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256(value: String): String {
        // Each byte is formatted as two lowercase hex digits, which gives a 64-character id.
        return MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
