/*
 * Builds a compact JSON bundle about the current forwarding epoch, seals it with a SHA-256 hash,
 * and later checks such bundles. build first flushes the capture, receipt and baseline stores and
 * takes one runtime snapshot. It then keeps only the flow groups and receipts at or after the
 * session start, counts them, and nests those counts with the consent, exact-destination, review,
 * DNS, receipt-chain, performance and native-spool snapshots in one payload. The payload's compact
 * string is hashed and wrapped with the schema. verify hashes the payload again and enforces the
 * fixed literals and cross-field rules that build writes, so a literal changed in one method must
 * change in the other.
 */
package com.telrevel.app

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stateless singleton: each build call reads every store afresh and keeps nothing between calls,
 * so two builds can differ even within one session.
 */
object CurrentTestEvidenceBundleBuilder {
    /**
     * Written as the wrapper's schema field; verify returns false for any other value before it
     * looks at the payload.
     */
    const val SCHEMA = "gatekeeper-current-test-bundle-v1"
    /**
     * Written into the payload and compared exactly by verify, so changing it makes bundles built
     * before the change fail verification.
     */
    const val BASELINE_ACCEPTED_VERSION = "0.6.0"
    /**
     * Written to the top-level delta_scope. The new_evidence_since_baseline object spells out the
     * same text as a literal instead of using this constant, so the two must be kept equal by
     * hand.
     */
    const val DELTA_SCOPE = "CURRENT_FORWARDING_EPOCH_ONLY"

    /**
     * Caps the behavior_review queue array. The candidate count returned in the bundle object
     * comes from the capped list, so it is never more than 8.
     */
    private const val MAX_REVIEW_CANDIDATES = 8
    /**
     * Caps only the qualification_receipts array. The destination receipt counters below scan
     * every current receipt, so they can count receipts that this array leaves out.
     */
    private const val MAX_QUALIFICATION_RECEIPTS = 32
    /**
     * A current-epoch receipt is copied into qualification_receipts only if its event type is in
     * this set. Types outside the set still count toward the destination counters and the receipt
     * chain totals.
     */
    private val QUALIFICATION_RECEIPT_TYPES = setOf(
        "CONNECTION_OWNER_UID_CONFLICT",
        "FORWARD_DNS_HEALTH_RECOVERED",
        "BEHAVIOR_REVIEW_LEDGER_RETAINED",
        "BEHAVIOR_REVIEW_CANDIDATE",
        "SERVICE_STATE_LOST",
        "REMOTE_RESPONSE",
        "OUTBOUND_WRITE",
        "NATIVE_EVIDENCE_ARCHIVE_EXPORT",
        "USER_CONSENT_DECISION",
        "USER_CONSENT_REVOKED",
        "CONSENT_ENFORCEMENT_ACTIVE",
        "CONSENT_ENFORCEMENT_RESULT",
        "CONSENT_ALLOW_ONCE_EXPIRED",
        "CONSENT_VALIDATION_FAILED",
        "DESTINATION_CONTROL_ACTIVE",
        "USER_DESTINATION_HOLD_CONFIGURED",
        "USER_DESTINATION_DECISION",
        "DESTINATION_HOLD",
        "DESTINATION_OWNER_RESULT",
        "DESTINATION_RESULT",
        "DESTINATION_ALLOW_ONCE_EXPIRED"
    )

    /**
     * Gathers every input first, derives the counters and applied flags, then builds the payload,
     * hashes its compact string and returns the pretty-printed witness together with the headline
     * numbers.
     */
    fun build(context: Context): CurrentTestEvidenceBundle {
        // The three flushes run before any store is read, so the reads below come after them.
        // Moving a read above its store's flush would break that ordering.
        CaptureStore.flushNow(context)
        EvidenceReceiptStore.flushNow(context)
        BehaviorBaselineStore.flushNow(context)
        // Takes one snapshot, and every session filter and applied flag below uses it, so they all
        // agree on the start time, session id, mode and package.
        val state = GatekeeperRuntimeState.snapshot(context)
        val sessionStart = state.startedAt
        // A group counts as current only when a start time exists and the group was first seen at
        // or after it. With start 1000, firstSeen 999 is dropped and 1000 is kept. With start 0,
        // no group is current.
        val currentGroups = CaptureStore.readEvents(context)
            .filter { sessionStart > 0L && it.firstSeen >= sessionStart }
        // Each group holds a count of connections, so this sum can be larger than the number of
        // groups.
        val currentConnections = currentGroups.sumOf { it.count }
        // Counts a row as owner-observed only when the status is OBSERVED and an owner uid is
        // present. An OBSERVED row with a null uid falls into the unknown count instead.
        val ownerObservedRows = currentGroups.count {
            it.attributionStatus == "OBSERVED" && it.ownerUid != null
        }
        val ownerConflictRows = currentGroups.count {
            it.attributionStatus == "CONFLICT"
        }
        // CONFLICT rows are counted here and also in ownerConflictRows. For example, rows with
        // statuses OBSERVED(uid 10), CONFLICT and UNKNOWN give observed 1, conflict 1 and unknown
        // 2.
        val ownerUnknownRows = currentGroups.count {
            it.ownerUid == null || it.attributionStatus == "UNKNOWN" || it.attributionStatus == "CONFLICT"
        }
        // Remote rows are split into exactly two disjoint sets by remoteRelation:
        // response-after-write and everything else. So remote equals response plus no-prior, which
        // verify checks.
        val currentRemoteRows = currentGroups.count { it.remoteBytesObserved > 0L }
        val currentResponseWindowRows = currentGroups.count { it.remoteBytesObserved > 0L && it.remoteRelation == "RESPONSE_AFTER_OBSERVED_OUTBOUND_WRITE" }
        val currentRemoteNoPriorRows = currentGroups.count { it.remoteBytesObserved > 0L && it.remoteRelation != "RESPONSE_AFTER_OBSERVED_OUTBOUND_WRITE" }
        // Supplies the eligible-candidate totals used in two sections of the payload. These come
        // from the store's snapshot, not from the capped list read below.
        val review = BehaviorReviewCandidateStore.snapshot(context)
        val currentSessionId = state.sessionId
        // Keeps only candidates with the current session id. A null session id yields an empty
        // list. The take keeps the first 8 in the order read returns, with no sorting.
        val currentCandidates = BehaviorReviewCandidateStore.read(context)
            .filter { currentSessionId != null && it.sessionId == currentSessionId }
            .take(MAX_REVIEW_CANDIDATES)
        val allReceipts = EvidenceReceiptStore.read(context)
        // Chain verification covers every retained receipt, not only the current epoch, so a break
        // in an older receipt sets verified to false.
        val receiptVerified = EvidenceReceiptStore.verify(allReceipts)
        // Sorting by sequence makes first and last the lowest and highest sequence, whatever order
        // read returns. With no receipts, both are null and are written as JSON nulls.
        val receiptsOldestFirst = allReceipts.sortedBy { it.sequence }
        val oldestReceipt = receiptsOldestFirst.firstOrNull()
        val newestReceipt = receiptsOldestFirst.lastOrNull()
        // Selects current receipts by timestamp, not by sequence, and keeps the read order. It
        // also needs a positive session start, like the group filter.
        val currentReceipts = allReceipts.filter { sessionStart > 0L && it.timestamp >= sessionStart }
        // Filters by event type and then caps. The 32 kept are the first matches in read order,
        // not the newest by sequence.
        val currentQualificationReceipts = currentReceipts
            .filter { it.eventType in QUALIFICATION_RECEIPT_TYPES }
            .take(MAX_QUALIFICATION_RECEIPTS)
        // java.io.File.length returns 0 for a missing file, so an absent log or drain file reports
        // zero bytes and does not throw.
        val nativeEventLog = File(context.filesDir, "gatekeeper-forward-events-v1.log")
        val nativeEventDrain = File(context.filesDir, "gatekeeper-forward-events-v1.drain")
        // The log's size is passed in so the performance snapshot reports it as
        // native_event_file_bytes.
        val performance = PerformanceStats.snapshot(nativeEventLog.length())
        val spool = NativeEvidenceSpoolStatsStore.snapshot(context)
        val archiveHandoff = NativeEvidenceArchiveHandoff.snapshot(context)
        val archiveChain = NativeEvidenceArchiveChainStore.snapshot(context)
        val consent = ConsentControlStore.snapshot(context)
        // Consent counts as applied only when a consent record exists, the runtime expects to be
        // active, the packages match, and the runtime mode equals the name of the consent's
        // expected mode.
        val consentApplied = consent != null &&
            state.expectedActive &&
            state.packageName == consent.packageName &&
            state.mode == consent.expectedMode().name
        val destination = DestinationControlStore.snapshot(context)
        // True only while the runtime expects to be active in WHOLE_DEVICE_FORWARD mode. It
        // selects the unrelated-app route and is required for combined destination enforcement.
        val observationOnlyRouting = state.expectedActive && state.mode == "WHOLE_DEVICE_FORWARD"
        // The exact-endpoint gate applies either to the consented app in focused mode
        // or to the runtime's selected package when the whole device is routed.
        val focusedDestinationApplied = consentApplied && state.mode == "FOCUSED_FORWARD" &&
            destination != null && destination.packageName == consent?.packageName
        // Needs whole-device routing, a configured destination, and a runtime package equal to the
        // destination's package. It does not look at consent.
        val combinedDestinationApplied = observationOnlyRouting && destination != null &&
            state.packageName == destination.packageName
        val destinationApplied = focusedDestinationApplied || combinedDestinationApplied
        // These counters scan every current receipt, without the qualification cap. Owner and
        // result categories are found by substring search in the detail text.
        val currentDestinationHolds = currentReceipts.count { it.eventType == "DESTINATION_HOLD" }
        val currentDestinationOwnerResults = currentReceipts.count { it.eventType == "DESTINATION_OWNER_RESULT" }
        val currentDestinationVerified = currentReceipts.count {
            // A substring match, so a detail counts if result=TARGET_OWNER_VERIFIED appears
            // anywhere in it.
            it.eventType == "DESTINATION_OWNER_RESULT" && it.detail.contains("result=TARGET_OWNER_VERIFIED")
        }
        val currentDestinationOwnerOther = currentReceipts.count {
            it.eventType == "DESTINATION_OWNER_RESULT" && it.detail.contains("result=OWNER_OTHER")
        }
        val currentDestinationOwnerUnknown = currentReceipts.count {
            it.eventType == "DESTINATION_OWNER_RESULT" && it.detail.contains("result=OWNER_UNKNOWN")
        }
        val currentDestinationResults = currentReceipts.count { it.eventType == "DESTINATION_RESULT" }
        // The trailing semicolon makes result=ALLOW_ONCE match only that whole token, not a longer
        // result name that starts with the same text.
        val currentDestinationAllowed = currentReceipts.count {
            it.eventType == "DESTINATION_RESULT" &&
                (it.detail.contains("result=ALLOW_ONCE;") || it.detail.contains("result=ALLOW_ALWAYS;"))
        }
        // Three result tokens count as blocked, each matched with its trailing semicolon. verify
        // later requires allowed plus blocked to be at most the total result count.
        val currentDestinationBlocked = currentReceipts.count {
            it.eventType == "DESTINATION_RESULT" &&
                (
                    it.detail.contains("result=BLOCKED_BEFORE_REMOTE_FORWARD;") ||
                        it.detail.contains("result=TIMEOUT_OR_BLOCK;") ||
                        it.detail.contains("result=HOLD_CAP_BLOCKED;")
                    )
        }
        // Counts flow groups whose action is BLOCKED, not connections. It is reported under
        // consent_control.
        val blockedRows = currentGroups.count { it.action == "BLOCKED" }
        // Keys are added in this order, and the hash below is taken over this object's compact
        // string. verify hashes the parsed payload again and needs the same string to match.
        val payload = JSONObject().apply {
            // The generation time is inside the hashed payload, so two builds of the same state
            // still get different hashes.
            put("generated_at", Instant.now().toString())
            // verify compares current_version with the same constant; gatekeeper_version itself is
            // not checked.
            put("gatekeeper_version", GatekeeperConstants.VERSION)
            put("baseline_accepted_version", BASELINE_ACCEPTED_VERSION)
            put("current_version", GatekeeperConstants.VERSION)
            put("delta_scope", DELTA_SCOPE)
            // JSONObject.NULL writes an explicit JSON null, so the key is present even when there
            // is no session.
            put("session_id", currentSessionId ?: JSONObject.NULL)
            put("session_started_at_epoch_ms", if (sessionStart > 0L) sessionStart else JSONObject.NULL)
            // The first matching branch wins. Combined destination enforcement outranks applied
            // consent, which outranks plain whole-device routing. With none of these, the mode is
            // EVIDENCE_OBSERVATION. verify accepts only these four names.
            put(
                "observation_mode",
                when {
                    combinedDestinationApplied -> "WHOLE_DEVICE_SELECTIVE_ENFORCEMENT"
                    consentApplied -> "APP_SCOPE_CONSENT_ENFORCEMENT"
                    observationOnlyRouting -> "WHOLE_DEVICE_OBSERVATION"
                    else -> "EVIDENCE_OBSERVATION"
                }
            )
            put("behavior_policy", "USER_CONTROLLED_ENFORCEMENT_PILOT")
            put("diagnostic_profile", "V0602_ACTIVE_SESSION_UI_LOCK_AND_EXPORT_SCOPE")
            // Fixed flags. verify returns false unless all four are true.
            put("interaction_safety", JSONObject().apply {
                put("policy_configuration_locked_while_active", true)
                put("exact_destination_configuration_locked_while_active", true)
                put("exact_destination_decision_controls_available_while_active", true)
                put("active_policy_status_is_authoritative", true)
            })
            // verify checks the first five literals exactly and ties decision, package, label,
            // persistence and expected_effect together.
            put("consent_control", JSONObject().apply {
                put("schema", "gatekeeper-consent-control-v1")
                put("default_policy", "NO_IMPLICIT_CONSENT")
                put("granularity", "APP_SCOPE_PILOT")
                put("scope", "SELECTED_APP_ALL_OBSERVABLE_OUTBOUND_CONNECTIONS")
                put("destination_granularity", "ONE_USER_SELECTED_EXACT_IPV4_ENDPOINT")
                // With no consent record, the decision is NONE and the package and label are null.
                // verify requires exactly this null pairing for NONE.
                put("decision", consent?.decision?.name ?: "NONE")
                put("selected_package", consent?.packageName ?: JSONObject.NULL)
                put("selected_app_label", consent?.appLabel ?: JSONObject.NULL)
                // Without consent, this falls back to NONE, which is what verify requires when the
                // decision is NONE.
                put("persistence", consent?.persistence ?: "NONE")
                put("decided_at_epoch_ms", consent?.decidedAtEpochMs ?: JSONObject.NULL)
                put("allow_once_active", consent?.allowOnceActive ?: false)
                put("applied_to_current_session", consentApplied)
                // The effect comes from the store for the decision. verify expects
                // SELECTED_APP_PACKETS_DROPPED_BEFORE_REMOTE_FORWARD for BLOCK_ALWAYS and
                // SELECTED_APP_FORWARDED_THROUGH_GATEKEEPER otherwise.
                put("expected_effect", consent?.let { ConsentControlStore.expectedEffect(it.decision) } ?: "NONE")
                // Derived from observationOnlyRouting here. verify derives its expected route from
                // observation_mode, so the two must agree or the bundle fails.
                put(
                    "unrelated_apps_route",
                    if (observationOnlyRouting) "FORWARDED_THROUGH_GATEKEEPER" else "BYPASS_VPN"
                )
                put("routing_policy_changed", true)
                put("native_forwarding_engine_changed", true)
                put("current_epoch_blocked_flow_rows", blockedRows)
                // Counts groups with any outbound bytes. Like the other two counters, it must be
                // non-negative for verify.
                put("current_epoch_outbound_write_rows", currentGroups.count { it.outboundBytesObserved > 0L })
                put("current_epoch_remote_response_rows", currentRemoteRows)
                put("encrypted_payload_meaning", "UNKNOWN")
            })
            // When no destination is configured, every field below except decision is null and
            // decision is NONE. verify enforces exactly this pattern.
            put("destination_control", JSONObject().apply {
                put("schema", "gatekeeper-exact-destination-v1")
                put("scope", "ONE_SELECTED_APP_ONE_EXACT_IPV4_ENDPOINT")
                put("configured", destination != null)
                put("applied_to_current_session", destinationApplied)
                put("selected_package", destination?.packageName ?: JSONObject.NULL)
                put("protocol", destination?.protocol ?: JSONObject.NULL)
                put("ipv4", destination?.ipv4 ?: JSONObject.NULL)
                put("port", destination?.port ?: JSONObject.NULL)
                put("decision", destination?.decision?.name ?: "NONE")
                put("decided_at_epoch_ms", destination?.decidedAtEpochMs ?: JSONObject.NULL)
                // The hold timeout, which verify requires to equal HOLD_TIMEOUT_MS exactly.
                put("pending_timeout_ms", DestinationControlStore.HOLD_TIMEOUT_MS)
                put("current_epoch_hold_receipts", currentDestinationHolds)
                put("current_epoch_owner_result_receipts", currentDestinationOwnerResults)
                put("current_epoch_verified_target_owner_receipts", currentDestinationVerified)
                put("current_epoch_other_owner_receipts", currentDestinationOwnerOther)
                put("current_epoch_unknown_owner_receipts", currentDestinationOwnerUnknown)
                put("current_epoch_result_receipts", currentDestinationResults)
                put("current_epoch_allowed_result_receipts", currentDestinationAllowed)
                put("current_epoch_blocked_result_receipts", currentDestinationBlocked)
                put("native_forwarding_gate_changed", true)
                put("encrypted_payload_meaning", "UNKNOWN")
            })

            put("new_evidence_since_baseline", JSONObject().apply {
                put("scope", "CURRENT_FORWARDING_EPOCH_ONLY")
                // Groups and connections differ. Three groups with counts 2, 5 and 1 give 3
                // grouped events and 8 connections.
                put("current_epoch_grouped_events", currentGroups.size)
                put("current_epoch_connections", currentConnections)
                put("owner_observed_rows", ownerObservedRows)
                put("owner_unknown_rows", ownerUnknownRows)
                put("owner_uid_conflict_rows", ownerConflictRows)
                put("remote_response_rows", currentRemoteRows)
                put("response_after_observed_write_rows", currentResponseWindowRows)
                put("remote_without_prior_write_rows", currentRemoteNoPriorRows)
                // This is the snapshot's eligible total, which can differ from the length of the
                // capped queue below.
                put("review_candidates_current_epoch", review.currentEpochEligibleCandidates)
            })

            put("behavior_review", JSONObject().apply {
                put("policy", "EVIDENCE_REVIEW_WITH_EXPLICIT_APP_SCOPE_CONSENT")
                put("current_epoch_eligible_candidates", review.currentEpochEligibleCandidates)
                put("retained_total", review.retainedEligibleCandidates)
                put("retained_new_background", review.newBackgroundCandidates)
                put("retained_known_first_background", review.knownFirstBackgroundCandidates)
                // The queue lists at most MAX_REVIEW_CANDIDATES current-session candidates, in
                // read order. A null owner uid is written as JSON null.
                put("queue", JSONArray().apply {
                    currentCandidates.forEach { candidate ->
                        put(JSONObject().apply {
                            put("id", candidate.id)
                            put("subject", candidate.subject)
                            put("subject_type", candidate.subjectType)
                            put("owner_uid", candidate.ownerUid ?: JSONObject.NULL)
                            put("domain", candidate.domain)
                            put("destination", candidate.destination)
                            put("identity_evidence", candidate.identityEvidence)
                            put("app_state_source", candidate.appStateSource)
                            put("reason", candidate.reason)
                            put("recorded_at_epoch_ms", candidate.recordedAt)
                        })
                    }
                })
            })
            put("dns_health", JSONObject().apply {
                // Takes a fresh DNS health snapshot at build time and embeds only its summary
                // text.
                put("summary", ForwardDnsHealthStore.snapshot(context).summary())
                put("evidence_boundary", "native forwarded DNS writes/return bytes; no attribution to an app when owner evidence is UNKNOWN")
            })

            // Reports the chain check over all retained receipts. The oldest receipt's previous
            // hash and the newest receipt's hash mark where the retained window begins and ends.
            // With no receipts, all four fields are null.
            put("receipt_chain", JSONObject().apply {
                put("verified", receiptVerified)
                put("retained_receipts", allReceipts.size)
                put("oldest_sequence", oldestReceipt?.sequence ?: JSONObject.NULL)
                put("oldest_previous_hash", oldestReceipt?.previousHash ?: JSONObject.NULL)
                put("newest_sequence", newestReceipt?.sequence ?: JSONObject.NULL)
                put("newest_hash", newestReceipt?.hash ?: JSONObject.NULL)
            })

            // Each copied receipt keeps its own previous_hash and hash, so consecutive entries can
            // be compared against the chain fields above.
            put("qualification_receipts", JSONArray().apply {
                currentQualificationReceipts.forEach { receipt ->
                    put(JSONObject().apply {
                        put("sequence", receipt.sequence)
                        put("timestamp_epoch_ms", receipt.timestamp)
                        put("source", receipt.source.name)
                        put("event_type", receipt.eventType)
                        put("subject", receipt.subject)
                        put("detail", receipt.detail)
                        put("previous_hash", receipt.previousHash)
                        put("hash", receipt.hash)
                    })
                }
            })

            // Averages guard against division by zero with 0.0. The Long total is divided by the
            // Long count before converting, so sub-nanosecond remainders are dropped.
            put("performance", JSONObject().apply {
                put("reference_version", "0.5.50")
                put("elapsed_ms", performance.elapsedMs)
                put("process_cpu_time_ms", performance.processCpuMs)
                put("native_event_lines", performance.nativeEventLines)
                put("native_event_file_bytes", performance.nativeEventFileBytes)
                put("visibility_cache_hits", performance.visibilityCacheHits)
                put("visibility_queries", performance.visibilityQueries)
                // For example, 3_000_001 total nanos over 2 queries gives 1_500_000 in integer
                // division, then 1.5 ms.
                put("visibility_query_avg_ms", if (performance.visibilityQueries > 0L)
                    performance.visibilityQueryTotalNanos / performance.visibilityQueries / 1_000_000.0 else 0.0)
                put("visibility_query_max_ms", performance.visibilityQueryMaxNanos.toDouble() / 1_000_000.0)
                put("owner_lookups", performance.ownerLookups)
                put("owner_lookup_avg_ms", if (performance.ownerLookups > 0L)
                    performance.ownerLookupTotalNanos / performance.ownerLookups / 1_000_000.0 else 0.0)
                put("owner_lookup_max_ms", performance.ownerLookupMaxNanos.toDouble() / 1_000_000.0)
                put("capture_flushes", performance.captureFlushes)
                put("capture_flush_avg_ms", if (performance.captureFlushes > 0L)
                    performance.captureFlushTotalNanos / performance.captureFlushes / 1_000_000.0 else 0.0)
                put("capture_flush_max_ms", performance.captureFlushMaxNanos.toDouble() / 1_000_000.0)
                put("receipt_flushes", performance.receiptFlushes)
                put("receipt_flush_avg_ms", if (performance.receiptFlushes > 0L)
                    performance.receiptFlushTotalNanos / performance.receiptFlushes / 1_000_000.0 else 0.0)
                put("receipt_flush_max_ms", performance.receiptFlushMaxNanos.toDouble() / 1_000_000.0)
                put("baseline_flushes", performance.baselineFlushes)
                put("baseline_flush_avg_ms", if (performance.baselineFlushes > 0L)
                    performance.baselineFlushTotalNanos / performance.baselineFlushes / 1_000_000.0 else 0.0)
                put("baseline_flush_max_ms", performance.baselineFlushMaxNanos.toDouble() / 1_000_000.0)
            })
            // Reports spool sizes from the live files plus stats, then the handoff and
            // export-chain state. verify checks the fixed export literals and the handoff and
            // chain rules.
            put("native_evidence_spool", JSONObject().apply {
                put("policy", "BOUNDED_TRANSIENT_LOCAL_SPOOL")
                put("active_file_cap_bytes", NativeEvidenceSpoolStatsStore.ACTIVE_FILE_CAP_BYTES)
                put("max_simultaneous_local_files", NativeEvidenceSpoolStatsStore.MAX_SIMULTANEOUS_LOCAL_FILES)
                put("active_file_bytes", nativeEventLog.length())
                put("drain_file_bytes", nativeEventDrain.length())
                // The live log plus the drain file. For example, 600_000 + 400_000 = 1_000_000
                // bytes.
                put("transient_spool_local_bytes", nativeEventLog.length() + nativeEventDrain.length())
                // Adds the staged handoff bytes to the transient spool. For example, 1_000_000 +
                // 200_000 pending = 1_200_000 bytes.
                put("current_local_bytes", nativeEventLog.length() + nativeEventDrain.length() + archiveHandoff.pendingBytes)
                put("rotation_count", spool.rotationCount)
                put("rotated_bytes_total", spool.rotatedBytesTotal)
                put("retired_bytes_total", spool.retiredBytesTotal)
                // A zero or negative time means no rotation has happened and is written as null.
                // The same rule applies to the segment sequence and the archive stage time below.
                put("last_rotation_at_epoch_ms", if (spool.lastRotationAt > 0L) spool.lastRotationAt else JSONObject.NULL)
                put("segment_seal_algorithm", "SHA-256")
                put("sealed_segment_count", spool.sealedSegmentCount)
                put("sealed_segment_bytes_total", spool.sealedSegmentBytesTotal)
                put("seal_failure_count", spool.sealFailureCount)
                put("last_segment_sequence", if (spool.lastSegmentSequence > 0L) spool.lastSegmentSequence else JSONObject.NULL)
                put("last_segment_sha256", spool.lastSegmentSha256 ?: JSONObject.NULL)
                put("archive_handoff_policy", "BOUNDED_PROVIDER_NEUTRAL_LOCAL_STAGE")
                // No pending segments means READY_EMPTY. verify accepts only
                // PENDING_LOCAL_SEALED_BYTES for a non-zero count, so a bundle with the failure
                // status never verifies.
                put("archive_handoff_status", when {
                    archiveHandoff.pendingSegmentCount == 0 -> "READY_EMPTY"
                    archiveHandoff.allPendingHashesVerified -> "PENDING_LOCAL_SEALED_BYTES"
                    else -> "PENDING_HASH_VERIFICATION_FAILURE"
                })
                put("archive_handoff_directory_visibility", "APP_PRIVATE_ONLY")
                put("archive_handoff_max_pending_segments", NativeEvidenceArchiveHandoff.MAX_PENDING_SEGMENTS)
                put("max_total_native_evidence_files", NativeEvidenceArchiveHandoff.MAX_TOTAL_NATIVE_EVIDENCE_FILES)
                put("archive_handoff_pending_segment_count", archiveHandoff.pendingSegmentCount)
                put("archive_handoff_pending_bytes", archiveHandoff.pendingBytes)
                put("archive_handoff_all_pending_hashes_verified", archiveHandoff.allPendingHashesVerified)
                put("archive_staged_segment_count_current_session", spool.archiveStagedSegmentCount)
                put("archive_staged_bytes_total_current_session", spool.archiveStagedBytesTotal)
                put("archive_stage_failure_count_current_session", spool.archiveStageFailureCount)
                put("archive_evicted_segment_count_current_session", spool.archiveEvictedSegmentCount)
                put("archive_evicted_bytes_total_current_session", spool.archiveEvictedBytesTotal)
                put("last_archive_stage_at_epoch_ms", if (spool.lastArchiveStageAt > 0L) spool.lastArchiveStageAt else JSONObject.NULL)
                put("last_archive_stage_sha256", spool.lastArchiveStageSha256 ?: JSONObject.NULL)
                // One entry per pending segment. verify requires the array length to equal
                // archive_handoff_pending_segment_count.
                put("archive_handoff_segments", JSONArray().apply {
                    archiveHandoff.segments.forEach { segment ->
                        put(JSONObject().apply {
                            put("sequence", segment.sequence ?: JSONObject.NULL)
                            put("sealed_at_epoch_ms", segment.sealedAtEpochMs ?: JSONObject.NULL)
                            put("bytes", segment.bytes)
                            put("expected_sha256", segment.expectedSha256 ?: JSONObject.NULL)
                            put("observed_sha256", segment.observedSha256 ?: JSONObject.NULL)
                            put("hash_verified", segment.hashVerified)
                        })
                    }
                })
                put("archive_provider", "NONE")
                put("cloud_archive_status", "NOT_YET_ENABLED")
                put("manual_archive_export", "AVAILABLE")
                put("manual_archive_export_schema", "gatekeeper-native-evidence-archive-v3")
                put("manual_archive_export_mode", "USER_INITIATED_DOCUMENT")
                put("manual_archive_export_transport", "ANDROID_STORAGE_ACCESS_FRAMEWORK")
                put("manual_archive_export_account_required", false)
                put("manual_archive_export_source_segments_retained", true)
                put("manual_archive_export_inclusion_scope", "VERIFIED_STAGED_SEALED_SEGMENTS_ONLY")
                put("manual_archive_current_active_log_included", false)
                put("compact_current_test_current_epoch_included", true)
                put(
                    "manual_archive_manifest_signature",
                    "REQUIRED"
                )
                put(
                    "manual_archive_manifest_signature_schema",
                    "gatekeeper-native-evidence-archive-signature-v1"
                )
                put(
                    "manual_archive_manifest_signature_algorithm",
                    "SHA256withRSA"
                )
                put(
                    "manual_archive_manifest_signature_key_scope",
                    "ANDROID_KEYSTORE_APP_INSTALL"
                )
                put(
                    "manual_archive_manifest_signature_continuity_schema",
                    "gatekeeper-key-continuity-v1"
                )
                put(
                    "manual_archive_producer_identity",
                    "REQUIRED"
                )
                put(
                    "manual_archive_producer_identity_schema",
                    "gatekeeper-native-evidence-producer-identity-v1"
                )
                put(
                    "manual_archive_producer_identity_scope",
                    "SIGNED_ARCHIVE_PAYLOAD_BINDS_INSTALLED_PACKAGE_SIGNER_APK_BYTES_AND_CI_BUILD_CONTEXT"
                )
                put(
                    "manual_archive_producer_identity_binding",
                    "SIGNED_MANIFEST_PAYLOAD_SHA256"
                )
                put(
                    "manual_archive_runtime_ci_provenance",
                    "COMPILED_CURRENT_BUILD_CONTEXT"
                )
                put(
                    "manual_archive_export_chain",
                    "REQUIRED"
                )
                put(
                    "manual_archive_export_chain_schema",
                    "gatekeeper-native-evidence-archive-chain-v1"
                )
                put(
                    "manual_archive_export_chain_scope",
                    "APP_DATA_SCOPED_MONOTONIC_EXPORT_LINKAGE"
                )
                put(
                    "manual_archive_export_chain_commit_policy",
                    "ADVANCE_ONLY_AFTER_EXACT_READBACK_AND_FULL_VERIFICATION"
                )
                // verify returns false unless this is true.
                put(
                    "manual_archive_export_chain_state_valid",
                    archiveChain.valid
                )
                put(
                    "manual_archive_export_chain_last_committed_sequence",
                    archiveChain.lastCommittedSequence
                )
                put(
                    "manual_archive_export_chain_last_archive_sha256",
                    archiveChain.lastArchiveSha256 ?: JSONObject.NULL
                )
                put(
                    "manual_archive_export_chain_last_manifest_payload_sha256",
                    archiveChain.lastManifestPayloadSha256 ?: JSONObject.NULL
                )
                put(
                    "manual_archive_export_chain_last_signature_key_id_sha256",
                    archiveChain.lastSignatureKeyIdSha256 ?: JSONObject.NULL
                )
                // A commit time of zero or less is written as null. verify requires null exactly
                // when the committed sequence is 0, and a positive time otherwise.
                put(
                    "manual_archive_export_chain_last_committed_at_epoch_ms",
                    if (archiveChain.lastCommittedAtEpochMs > 0L) {
                        archiveChain.lastCommittedAtEpochMs
                    } else {
                        JSONObject.NULL
                    }
                )
                put("forwarding_path_changed", true)
            })
            // Free text. verify does not read this array, but it is still covered by the payload
            // hash.
            put("limitations", JSONArray().apply {
                put("This compact bundle intentionally excludes most retained historical raw logs and most prior-session receipts.")
                put("The delta is scoped to the current forwarding epoch; it is not a byte-for-byte diff against an older APK or older raw database snapshot.")
                put("Encrypted payload meaning remains UNKNOWN.")
                put("UNKNOWN, shared, unmapped, or conflicting owner evidence is not converted into trusted per-app attribution.")
                put("REMOTE_RESPONSE proves returned bytes on a forwarded flow, not semantic remote processing.")
                put("Full forensic detail remains available separately in Gatekeeper and through the portable evidence assertion export.")
                put("Performance counters are Gatekeeper-process-local diagnostic measurements, not whole-device CPU or end-to-end network benchmarks.")
                put("v0.6.6 beta-candidate evidence reports whole-device observation and selective exact-endpoint enforcement separately. The selective gate is app-owner scoped when Android owner evidence is verified; UNKNOWN ownership fails closed only at the candidate endpoint. Domain-wide control, encrypted payload categorization, and automatic threat labeling are not enabled.")
                put("The compact current-test bundle covers the current forwarding epoch. The separately signed raw archive contains only verified sealed segments already staged after bounded rotation; it does not snapshot the current active native log and may therefore contain earlier sessions.")
                put("The bounded signed archive chain remains in place. At most two verified sealed segment files remain in app-private staging. Clearing app data or uninstalling removes the local chain head, so retained predecessor archives remain necessary for external continuity checks. No external cloud provider or account is connected.")
            })
        }
        // Serialized once, and this exact compact string is what gets hashed.
        val payloadJson = payload.toString()
        // Produces lowercase hex from UTF-8 bytes, 64 characters for SHA-256.
        val hash = sha256(payloadJson.toByteArray(Charsets.UTF_8))
        // The witness embeds the payload as an object rather than its string, so verify must
        // serialize it again to compare hashes.
        val witness = JSONObject().apply {
            put("schema", SCHEMA)
            put("hash_algorithm", "SHA-256")
            put("payload_sha256", hash)
            put("payload", payload)
        }
        // Pretty-printing with indent 2 only affects the wrapper text. The hash and counts are
        // passed positionally alongside it.
        return CurrentTestEvidenceBundle(
            witness.toString(2),
            hash,
            currentGroups.size,
            currentConnections,
            currentCandidates.size,
            receiptVerified
        )
    }

    // Recomputes the payload hash and checks the bundle's internal invariants; any parse error yields false.
    fun verify(json: String): Boolean {
        // runCatching is inline, so each return false leaves verify directly. A missing or wrongly
        // typed key throws, and getOrDefault turns that into false.
        return runCatching {
            val root = JSONObject(json)
            // The schema and hash checks run first, so no field rule is evaluated on a payload
            // whose hash does not match.
            if (root.getString("schema") != SCHEMA) return false
            val payload = root.getJSONObject("payload")
            val expected = root.getString("payload_sha256")
            // Parses and serializes the payload again. The bundle passes only if this reproduces
            // the string build hashed, which relies on the same key order and formatting.
            val actual = sha256(payload.toString().toByteArray(Charsets.UTF_8))
            if (expected != actual) return false
            // These literals mirror the ones build writes. Changing a value in build without
            // changing it here makes new bundles fail.
            if (payload.getString("current_version") != GatekeeperConstants.VERSION) return false
            if (payload.getString("baseline_accepted_version") != BASELINE_ACCEPTED_VERSION) return false
            if (payload.getString("behavior_policy") != "USER_CONTROLLED_ENFORCEMENT_PILOT") return false
            if (payload.getString("diagnostic_profile") != "V0602_ACTIVE_SESSION_UI_LOCK_AND_EXPORT_SCOPE") return false
            val interactionSafety = payload.getJSONObject("interaction_safety")
            if (!interactionSafety.getBoolean("policy_configuration_locked_while_active")) return false
            if (!interactionSafety.getBoolean("exact_destination_configuration_locked_while_active")) return false
            if (!interactionSafety.getBoolean("exact_destination_decision_controls_available_while_active")) return false
            if (!interactionSafety.getBoolean("active_policy_status_is_authoritative")) return false
            val consentControl = payload.getJSONObject("consent_control")
            if (consentControl.getString("schema") != "gatekeeper-consent-control-v1") return false
            if (consentControl.getString("default_policy") != "NO_IMPLICIT_CONSENT") return false
            if (consentControl.getString("granularity") != "APP_SCOPE_PILOT") return false
            if (consentControl.getString("scope") != "SELECTED_APP_ALL_OBSERVABLE_OUTBOUND_CONNECTIONS") return false
            if (consentControl.getString("destination_granularity") != "ONE_USER_SELECTED_EXACT_IPV4_ENDPOINT") return false
            // Only the four names build can produce are accepted.
            val observationMode = payload.getString("observation_mode")
            if (
                observationMode !in setOf(
                    "EVIDENCE_OBSERVATION",
                    "WHOLE_DEVICE_OBSERVATION",
                    "APP_SCOPE_CONSENT_ENFORCEMENT",
                    "WHOLE_DEVICE_SELECTIVE_ENFORCEMENT"
                )
            ) return false
            // Both whole-device modes expect forwarding of unrelated apps, and the other modes
            // expect the VPN bypass.
            val expectedUnrelatedRoute = when (observationMode) {
                "WHOLE_DEVICE_OBSERVATION", "WHOLE_DEVICE_SELECTIVE_ENFORCEMENT" -> "FORWARDED_THROUGH_GATEKEEPER"
                else -> "BYPASS_VPN"
            }
            if (consentControl.getString("unrelated_apps_route") != expectedUnrelatedRoute) return false
            if (!consentControl.getBoolean("routing_policy_changed")) return false
            if (!consentControl.getBoolean("native_forwarding_engine_changed")) return false
            if (consentControl.getString("encrypted_payload_meaning") != "UNKNOWN") return false
            // The allowed decisions are NONE, ALLOW_ONCE, ALLOW_ALWAYS and BLOCK_ALWAYS. Any other
            // name fails before the branch checks.
            val consentDecision = consentControl.getString("decision")
            if (consentDecision !in setOf("NONE", "ALLOW_ONCE", "ALLOW_ALWAYS", "BLOCK_ALWAYS")) return false
            // With no decision, the package and label must be null (isNull also counts a missing
            // key), persistence must be NONE, and consent must not be applied.
            if (consentDecision == "NONE") {
                if (!consentControl.isNull("selected_package")) return false
                if (!consentControl.isNull("selected_app_label")) return false
                if (consentControl.getString("persistence") != "NONE") return false
                if (consentControl.getBoolean("applied_to_current_session")) return false
            } else {
                // Any real decision needs a non-blank package and label and a positive decision
                // time. getString throws on a JSON null, which then yields false.
                if (consentControl.getString("selected_package").isBlank()) return false
                if (consentControl.getString("selected_app_label").isBlank()) return false
                if (consentControl.getLong("decided_at_epoch_ms") <= 0L) return false
                // ALLOW_ONCE maps to UNTIL_USER_STOP_OR_UNCONTROLLED_SERVICE_END. ALLOW_ALWAYS and
                // BLOCK_ALWAYS map to UNTIL_USER_REVOKES.
                val expectedPersistence = if (consentDecision == "ALLOW_ONCE") {
                    "UNTIL_USER_STOP_OR_UNCONTROLLED_SERVICE_END"
                } else {
                    "UNTIL_USER_REVOKES"
                }
                if (consentControl.getString("persistence") != expectedPersistence) return false
                val expectedEffect = if (consentDecision == "BLOCK_ALWAYS") {
                    "SELECTED_APP_PACKETS_DROPPED_BEFORE_REMOTE_FORWARD"
                } else {
                    "SELECTED_APP_FORWARDED_THROUGH_GATEKEEPER"
                }
                if (consentControl.getString("expected_effect") != expectedEffect) return false
            }
            // Counters only need to be non-negative here, with no cross-check against other
            // sections.
            if (consentControl.getInt("current_epoch_blocked_flow_rows") < 0) return false
            if (consentControl.getInt("current_epoch_outbound_write_rows") < 0) return false
            if (consentControl.getInt("current_epoch_remote_response_rows") < 0) return false
            val destinationControl = payload.getJSONObject("destination_control")
            if (destinationControl.getString("schema") != "gatekeeper-exact-destination-v1") return false
            if (destinationControl.getString("scope") != "ONE_SELECTED_APP_ONE_EXACT_IPV4_ENDPOINT") return false
            if (destinationControl.getInt("pending_timeout_ms") != DestinationControlStore.HOLD_TIMEOUT_MS) return false
            if (!destinationControl.getBoolean("native_forwarding_gate_changed")) return false
            if (destinationControl.getString("encrypted_payload_meaning") != "UNKNOWN") return false
            val destinationConfigured = destinationControl.getBoolean("configured")
            // A destination cannot be applied when none is configured.
            if (!destinationConfigured && destinationControl.getBoolean("applied_to_current_session")) return false
            if (destinationConfigured) {
                if (destinationControl.getString("selected_package").isBlank()) return false
                // Only TCP or UDP is accepted.
                if (destinationControl.getString("protocol") !in setOf("TCP", "UDP")) return false
                val destinationIpv4 = destinationControl.getString("ipv4")
                // The stored address passes only when DestinationControlStore.parseIpv4 returns
                // exactly the same string.
                if (DestinationControlStore.parseIpv4(destinationIpv4) != destinationControl.getString("ipv4")) return false
                val destinationPort = destinationControl.getInt("port")
                // Port 0 and values above 65535 are rejected.
                if (destinationPort !in 1..65535) return false
                val currentDestinationDecision = destinationControl.getString("decision")
                if (currentDestinationDecision !in setOf(
                        "HOLD",
                        "ALLOW_ONCE",
                        "ALLOW_ALWAYS",
                        "BLOCK_ALWAYS"
                    )
                ) return false
                if (destinationControl.getLong("decided_at_epoch_ms") <= 0L) return false
                // An applied destination needs one of two justifications. Either consent is
                // applied to the same package and is not BLOCK_ALWAYS, or the mode is
                // WHOLE_DEVICE_SELECTIVE_ENFORCEMENT, which, as in build, does not look at consent.
                if (destinationControl.getBoolean("applied_to_current_session")) {
                    val consentScoped = consentControl.getBoolean("applied_to_current_session") &&
                        destinationControl.getString("selected_package") == consentControl.getString("selected_package") &&
                        consentDecision != "BLOCK_ALWAYS"
                    val destinationOnly = observationMode == "WHOLE_DEVICE_SELECTIVE_ENFORCEMENT"
                    if (!consentScoped && !destinationOnly) return false
                }
            } else {
                // An unconfigured destination must report decision NONE and null package,
                // protocol, address and port.
                if (destinationControl.getString("decision") != "NONE") return false
                if (
                    !destinationControl.isNull("selected_package") ||
                    !destinationControl.isNull("protocol") ||
                    !destinationControl.isNull("ipv4") ||
                    !destinationControl.isNull("port")
                ) return false
            }
            val destinationHolds = destinationControl.getInt("current_epoch_hold_receipts")
            val destinationOwnerResults = destinationControl.getInt("current_epoch_owner_result_receipts")
            val destinationVerifiedResults = destinationControl.getInt("current_epoch_verified_target_owner_receipts")
            val destinationOtherOwnerResults = destinationControl.getInt("current_epoch_other_owner_receipts")
            val destinationUnknownOwnerResults = destinationControl.getInt("current_epoch_unknown_owner_receipts")
            val destinationResults = destinationControl.getInt("current_epoch_result_receipts")
            val destinationAllowedResults = destinationControl.getInt("current_epoch_allowed_result_receipts")
            val destinationBlockedResults = destinationControl.getInt("current_epoch_blocked_result_receipts")
            // All eight counters must be non-negative, and allowed plus blocked must not exceed
            // the total results. For example, 3 allowed, 2 blocked and 4 results fails.
            if (
                destinationHolds < 0 ||
                destinationOwnerResults < 0 ||
                destinationVerifiedResults < 0 ||
                destinationOtherOwnerResults < 0 ||
                destinationUnknownOwnerResults < 0 ||
                destinationResults < 0 ||
                destinationAllowedResults < 0 ||
                destinationBlockedResults < 0 ||
                destinationAllowedResults + destinationBlockedResults > destinationResults
            ) return false
            // The three owner categories must fit within the owner-result total. For example, 2
            // verified, 1 other, 1 unknown and 3 owner results fails.
            if (
                destinationVerifiedResults + destinationOtherOwnerResults + destinationUnknownOwnerResults > destinationOwnerResults
            ) return false

            // Mirrors build's partition of remote rows. With 5 remote rows and 3
            // response-after-write rows, no-prior must be exactly 2.
            val newEvidence = payload.getJSONObject("new_evidence_since_baseline")
            val remoteRows = newEvidence.getInt("remote_response_rows")
            val responseWindowRows = newEvidence.getInt("response_after_observed_write_rows")
            val noPriorRows = newEvidence.getInt("remote_without_prior_write_rows")
            if (responseWindowRows > remoteRows) return false
            if (noPriorRows != remoteRows - responseWindowRows) return false

            val spool = payload.getJSONObject("native_evidence_spool")
            // The pending count must be between 0 and the maximum stated in the same bundle, and
            // the segments array must have exactly that many entries.
            val pendingSegmentCount = spool.getInt("archive_handoff_pending_segment_count")
            if (
                pendingSegmentCount < 0 ||
                pendingSegmentCount > spool.getInt("archive_handoff_max_pending_segments")
            ) return false
            if (
                spool.getJSONArray("archive_handoff_segments").length() != pendingSegmentCount
            ) return false
            // Any pending segment requires all pending hashes to be verified. Together with the
            // status checks, this makes the status follow entirely from the count.
            if (
                pendingSegmentCount > 0 &&
                !spool.getBoolean("archive_handoff_all_pending_hashes_verified")
            ) return false
            val handoffStatus = spool.getString("archive_handoff_status")
            if (pendingSegmentCount == 0 && handoffStatus != "READY_EMPTY") return false
            if (pendingSegmentCount > 0 && handoffStatus != "PENDING_LOCAL_SEALED_BYTES") return false
            // This run of fixed export literals mirrors build's native_evidence_spool section one
            // for one.
            if (spool.getString("archive_provider") != "NONE") return false
            if (spool.getString("cloud_archive_status") != "NOT_YET_ENABLED") return false
            if (spool.getString("manual_archive_export") != "AVAILABLE") return false
            if (spool.getString("manual_archive_export_schema") != "gatekeeper-native-evidence-archive-v3") return false
            if (spool.getString("manual_archive_export_mode") != "USER_INITIATED_DOCUMENT") return false
            if (spool.getString("manual_archive_export_transport") != "ANDROID_STORAGE_ACCESS_FRAMEWORK") return false
            if (spool.getBoolean("manual_archive_export_account_required")) return false
            if (!spool.getBoolean("manual_archive_export_source_segments_retained")) return false
            if (spool.getString("manual_archive_export_inclusion_scope") != "VERIFIED_STAGED_SEALED_SEGMENTS_ONLY") return false
            if (spool.getBoolean("manual_archive_current_active_log_included")) return false
            if (!spool.getBoolean("compact_current_test_current_epoch_included")) return false
            if (
                spool.getString("manual_archive_manifest_signature") !=
                "REQUIRED"
            ) return false
            if (
                spool.getString("manual_archive_manifest_signature_schema") !=
                "gatekeeper-native-evidence-archive-signature-v1"
            ) return false
            if (
                spool.getString("manual_archive_manifest_signature_algorithm") !=
                "SHA256withRSA"
            ) return false
            if (
                spool.getString("manual_archive_manifest_signature_key_scope") !=
                "ANDROID_KEYSTORE_APP_INSTALL"
            ) return false
            if (
                spool.getString("manual_archive_manifest_signature_continuity_schema") !=
                "gatekeeper-key-continuity-v1"
            ) return false
            if (
                spool.getString("manual_archive_producer_identity") !=
                "REQUIRED"
            ) return false
            if (
                spool.getString("manual_archive_producer_identity_schema") !=
                "gatekeeper-native-evidence-producer-identity-v1"
            ) return false
            if (
                spool.getString("manual_archive_producer_identity_scope") !=
                "SIGNED_ARCHIVE_PAYLOAD_BINDS_INSTALLED_PACKAGE_SIGNER_APK_BYTES_AND_CI_BUILD_CONTEXT"
            ) return false
            if (
                spool.getString("manual_archive_producer_identity_binding") !=
                "SIGNED_MANIFEST_PAYLOAD_SHA256"
            ) return false
            if (
                spool.getString("manual_archive_runtime_ci_provenance") !=
                "COMPILED_CURRENT_BUILD_CONTEXT"
            ) return false
            if (
                spool.getString("manual_archive_export_chain") !=
                "REQUIRED"
            ) return false
            if (
                spool.getString("manual_archive_export_chain_schema") !=
                "gatekeeper-native-evidence-archive-chain-v1"
            ) return false
            if (
                spool.getString("manual_archive_export_chain_scope") !=
                "APP_DATA_SCOPED_MONOTONIC_EXPORT_LINKAGE"
            ) return false
            if (
                spool.getString("manual_archive_export_chain_commit_policy") !=
                "ADVANCE_ONLY_AFTER_EXACT_READBACK_AND_FULL_VERIFICATION"
            ) return false
            // An invalid chain state fails the whole bundle, whatever the other chain fields hold.
            if (!spool.getBoolean("manual_archive_export_chain_state_valid")) return false
            // Sequence 0 means nothing has been committed, so every chain-head field must be null.
            // A positive sequence needs three digests and a positive commit time.
            val chainSequence = spool.getLong("manual_archive_export_chain_last_committed_sequence")
            if (chainSequence < 0L) return false
            if (chainSequence == 0L) {
                if (!spool.isNull("manual_archive_export_chain_last_archive_sha256")) return false
                if (!spool.isNull("manual_archive_export_chain_last_manifest_payload_sha256")) return false
                if (!spool.isNull("manual_archive_export_chain_last_signature_key_id_sha256")) return false
                if (!spool.isNull("manual_archive_export_chain_last_committed_at_epoch_ms")) return false
            } else {
                // Exactly 64 lowercase hex characters, the same format the sha256 helper below
                // produces.
                val digestPattern = Regex("[0-9a-f]{64}")
                if (
                    !digestPattern.matches(
                        spool.getString("manual_archive_export_chain_last_archive_sha256")
                    )
                ) return false
                if (
                    !digestPattern.matches(
                        spool.getString("manual_archive_export_chain_last_manifest_payload_sha256")
                    )
                ) return false
                if (
                    !digestPattern.matches(
                        spool.getString("manual_archive_export_chain_last_signature_key_id_sha256")
                    )
                ) return false
                if (spool.getLong("manual_archive_export_chain_last_committed_at_epoch_ms") <= 0L) {
                    return false
                }
            }
            // Reached only after every rule above has passed.
            if (!spool.getBoolean("forwarding_path_changed")) return false
            true
        }.getOrDefault(false)
    }

    /**
     * Formats each digest byte as two lowercase hex digits, so SHA-256 gives a 64-character
     * string. verify compares these strings exactly, so case matters.
     */
    private fun sha256(bytes: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
