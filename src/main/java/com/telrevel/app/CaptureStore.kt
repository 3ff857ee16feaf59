/*
 * Keeps a capped trace of raw log lines and grouped network flow events in memory, loading each
 * lazily from one SharedPreferences file and writing changes back on a background thread after a
 * delay. Every public method is synchronized on the object. Mutators change the cached state, set
 * a dirty flag and schedule at most one pending flush, and that flush runs flushLocked under the
 * same lock. recordEvent merges repeats of the same flow within a time window, while the annotate
 * methods find an existing flow by its endpoints, fold later evidence into it and move it to the
 * front. flushNow writes synchronously, and clear wipes both the caches and storage at once.
 */
package com.telrevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Persists the diagnostic packet trace. Keep the hot path in memory and flush off-thread
 * instead of doing a blocking commit for every packet.
 */
object CaptureStore {
    private const val PREFS = "gatekeeper_capture"
    private const val KEY_RAW = "raw_log"
    private const val KEY_EVENTS = "events_json"
    /**
     * Batching delay: every change made within five seconds of the first unflushed change goes out
     * in a single commit.
     */
    private const val FLUSH_DELAY_MS = 5_000L
    /**
     * Two matching events merge only when the newer one is at most this many milliseconds after
     * the stored one.
     */
    private const val GROUP_WINDOW_MS = 60_000L
    /**
     * The list is kept newest-first, so trimming to this cap drops the oldest entries from the
     * tail.
     */
    private const val MAX_EVENTS = 1_200
    /**
     * appendRaw prepends, so cutting the text to this length discards the oldest text at the end,
     * possibly mid-line.
     */
    private const val MAX_RAW_CHARS = 150_000

    /**
     * Null means the value has not been loaded from preferences yet. clear sets it to empty rather
     * than null, so it is not reloaded afterwards.
     */
    private var cachedRaw: String? = null
    private var cachedEvents: MutableList<FlowEvent>? = null
    /**
     * Each flag tells flushLocked which key to rewrite. They are cleared only after a commit or by
     * clear.
     */
    private var rawDirty = false
    private var eventsDirty = false
    /**
     * True while a flush task is queued, so a burst of changes schedules only one task. The task
     * resets it under the lock, so the next change after that schedules a fresh one.
     */
    private var flushPending = false

    /**
     * A single daemon thread runs the delayed flushes one at a time and does not keep the process
     * alive. Anything not yet written when the process exits is lost unless flushNow was called.
     */
    private val flushExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "gatekeeper-capture-flush").apply { isDaemon = true }
    }

    /**
     * Returns the live cached list, which the mutators edit in place. The first call parses the
     * stored JSON; malformed JSON gives an empty list, and the next flush overwrites the stored
     * value.
     */
    private fun mutableEvents(context: Context): MutableList<FlowEvent> {
        if (cachedEvents == null) {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_EVENTS, "[]")
                .orEmpty()
            cachedEvents = parseEvents(raw).toMutableList()
        }
        return cachedEvents!!
    }

    /**
     * Lazily loads the raw log text, with an empty string when nothing is stored.
     */
    private fun rawText(context: Context): String {
        if (cachedRaw == null) {
            cachedRaw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_RAW, "")
                .orEmpty()
        }
        return cachedRaw.orEmpty()
    }

    /**
     * Every event mutator ends here, so event changes always reach storage through a delayed
     * flush.
     */
    private fun markEventsDirty(context: Context) {
        eventsDirty = true
        scheduleFlush(context)
    }

    private fun scheduleFlush(context: Context) {
        if (flushPending) return
        flushPending = true
        val appContext = context.applicationContext
        flushExecutor.schedule({
            synchronized(this) {
                flushPending = false
                flushLocked(appContext)
            }
        }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Writes pending changes synchronously on the caller's thread. A delayed task already queued
     * still runs later, but it finds the flags clean and writes nothing.
     */
    @Synchronized
    fun flushNow(context: Context) {
        // Make sure lazy state is initialized before we write the full snapshot back.
        mutableEvents(context)
        rawText(context)
        flushLocked(context.applicationContext)
    }

    /**
     * The caller must hold the lock. When nothing is dirty it returns before touching preferences,
     * so PerformanceStats sees only real writes. The whole event list is serialized again on every
     * write.
     */
    private fun flushLocked(context: Context) {
        if (!rawDirty && !eventsDirty) return
        val startedAt = System.nanoTime()
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (eventsDirty) {
            editor.putString(KEY_EVENTS, toJson(cachedEvents.orEmpty()).toString())
        }
        if (rawDirty) {
            editor.putString(KEY_RAW, cachedRaw.orEmpty())
        }
        // commit blocks until the write finishes. The flags are cleared whatever its boolean
        // result is.
        editor.commit()
        eventsDirty = false
        rawDirty = false
        PerformanceStats.recordCaptureFlush(System.nanoTime() - startedAt)
    }

    @Synchronized
    fun appendRaw(context: Context, line: String) {
        // The newest line goes first. For example, stored "a\n" plus line "b" becomes "b\na\n",
        // and take then keeps only the first 150,000 characters.
        cachedRaw = (line + "\n" + rawText(context)).take(MAX_RAW_CHARS)
        rawDirty = true
        scheduleFlush(context)
    }

    /**
     * Merges a new observation into a recent entry for the same flow, or inserts it at the front.
     * The match also requires the same visibility and DNS question, and an event older than the
     * stored lastSeen never merges. Example: stored lastSeen 10,000 and new 65,000 differ by
     * 55,000, so they merge; a new lastSeen of 75,000 starts a new entry.
     */
    @Synchronized
    fun recordEvent(context: Context, event: FlowEvent) {
        val events = mutableEvents(context)
        val idx = events.indexOfFirst {
            it.uid == event.uid &&
                it.packageNames == event.packageNames &&
                it.protocol == event.protocol &&
                it.localAddress == event.localAddress &&
                it.localPort == event.localPort &&
                it.remoteAddress == event.remoteAddress &&
                it.remotePort == event.remotePort &&
                it.dnsQuestion == event.dnsQuestion &&
                it.appVisibility == event.appVisibility &&
                event.lastSeen >= it.lastSeen &&
                event.lastSeen - it.lastSeen <= GROUP_WINDOW_MS
        }

        if (idx >= 0) {
            // Because the list is newest-first, indexOfFirst finds the most recent match. Removing
            // and re-adding it at index 0 keeps the list ordered by last activity.
            val old = events.removeAt(idx)
            // A conflict needs two known owner UIDs that differ. A null on either side is not a
            // conflict.
            val ownerConflict = old.ownerUid != null && event.ownerUid != null && old.ownerUid != event.ownerUid
            // firstSeen and the byte counters come from the old entry. Once a response has been
            // seen, the action stays REMOTE_RESPONSE. The first known ownerUid is kept, and a
            // conflict keeps the old packages and forces CONFLICT.
            events.add(
                0,
                old.copy(
                    lastSeen = event.lastSeen,
                    localAddress = event.localAddress,
                    localPort = event.localPort,
                    destinationScope = event.destinationScope,
                    serviceLabel = event.serviceLabel,
                    action = if (old.remoteBytesObserved > 0L || old.action == "REMOTE_RESPONSE") "REMOTE_RESPONSE" else event.action,
                    identityDomain = event.identityDomain ?: old.identityDomain,
                    identitySource = event.identitySource ?: old.identitySource,
                    appVisibility = event.appVisibility,
                    visibilitySource = event.visibilitySource,
                    ownerUid = old.ownerUid ?: event.ownerUid,
                    ownerPackages = if (ownerConflict) old.ownerPackages else event.ownerPackages ?: old.ownerPackages,
                    ownerUidSource = if (old.ownerUid == null && event.ownerUid != null) event.ownerUidSource else old.ownerUidSource,
                    attributionStatus = if (ownerConflict) "CONFLICT" else strongerAttribution(old.attributionStatus, event.attributionStatus),
                    backgroundSemantics = if (event.backgroundSemantics != "NONE") event.backgroundSemantics else old.backgroundSemantics,
                    count = old.count + 1
                )
            )
        } else {
            events.add(0, event)
        }

        // Runs after every insert, so the list never stays above MAX_EVENTS entries.
        while (events.size > MAX_EVENTS) events.removeAt(events.lastIndex)
        markEventsDirty(context)
    }

    /**
     * Attaches a domain identity to the newest flow with these endpoints and package names. The
     * UID is not part of the match, and the protocol is compared case-insensitively. When nothing
     * matches, nothing changes and no flush is scheduled.
     */
    @Synchronized
    fun annotateDestinationIdentity(
        context: Context,
        packageNames: String,
        protocol: String,
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int,
        identityDomain: String,
        identitySource: String
    ) {
        val events = mutableEvents(context)
        val idx = events.indexOfFirst {
            it.packageNames == packageNames &&
                it.protocol.equals(protocol, ignoreCase = true) &&
                it.localAddress == localAddress &&
                it.localPort == localPort &&
                it.remoteAddress == remoteAddress &&
                it.remotePort == remotePort
        }
        if (idx < 0) return
        val old = events.removeAt(idx)
        events.add(0, old.copy(identityDomain = identityDomain, identitySource = identitySource))
        markEventsDirty(context)
    }

    /**
     * Applies a later action, such as a remote response, to the newest flow with matching
     * endpoints. It returns the updated entry, or null when no entry matches.
     */
    @Synchronized
    fun annotateDestinationAction(
        context: Context,
        packageNames: String,
        protocol: String,
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int,
        action: String,
        observedAt: Long,
        remoteBytesObserved: Long = 0L,
        appVisibility: String? = null,
        visibilitySource: String? = null,
        ownerUid: Int? = null,
        ownerPackages: String? = null,
        ownerUidSource: String? = null,
        attributionStatus: String? = null
    ): FlowEvent? {
        val events = mutableEvents(context)
        val idx = events.indexOfFirst {
            it.packageNames == packageNames &&
                it.protocol.equals(protocol, ignoreCase = true) &&
                it.localAddress == localAddress &&
                it.localPort == localPort &&
                it.remoteAddress == remoteAddress &&
                it.remotePort == remotePort
        }
        if (idx < 0) return null
        val old = events.removeAt(idx)
        // UNKNOWN must not downgrade a previously known visibility during flow reconciliation.
        val nextVisibility = when {
            // A null visibility means the caller has nothing new, so the stored value stays.
            appVisibility == null -> old.appVisibility
            appVisibility == "UNKNOWN" && old.appVisibility != "UNKNOWN" -> old.appVisibility
            else -> appVisibility
        }
        val nextVisibilitySource = when {
            // The source follows the visibility decision. For example, old FOREGROUND with new
            // UNKNOWN keeps both FOREGROUND and its original source.
            appVisibility == "UNKNOWN" && old.appVisibility != "UNKNOWN" -> old.visibilitySource
            visibilitySource == null -> old.visibilitySource
            else -> visibilitySource
        }
        // For a response seen in the background, a flow that also started in the background is
        // tagged as initiated-and-response, and any other flow as a continuation. Any other action
        // keeps an earlier non-NONE tag.
        val nextBackgroundSemantics = when {
            action == "REMOTE_RESPONSE" &&
                nextVisibility == "BACKGROUND" &&
                old.initialAppVisibility == "BACKGROUND" -> "BACKGROUND_INITIATED_AND_RESPONSE"
            action == "REMOTE_RESPONSE" &&
                nextVisibility == "BACKGROUND" -> "BACKGROUND_CONTINUATION_RESPONSE"
            old.backgroundSemantics != "NONE" -> old.backgroundSemantics
            else -> "NONE"
        }
        val nextRemoteRelation = when {
            action != "REMOTE_RESPONSE" -> old.remoteRelation
            // A response only counts as following a write when outbound bytes were observed first.
            old.outboundBytesObserved > 0L -> "RESPONSE_AFTER_OBSERVED_OUTBOUND_WRITE"
            else -> "REMOTE_ON_FORWARDED_FLOW_NO_PRIOR_OUTBOUND_WRITE_PROOF"
        }
        val ownerConflict = old.ownerUid != null && ownerUid != null && old.ownerUid != ownerUid
        // lastSeen only moves forward, so annotations that arrive late cannot make the flow look
        // older.
        val updated = old.copy(
            lastSeen = maxOf(old.lastSeen, observedAt),
            action = action,
            appVisibility = nextVisibility,
            visibilitySource = nextVisibilitySource,
            ownerUid = old.ownerUid ?: ownerUid,
            ownerPackages = if (ownerConflict) old.ownerPackages else ownerPackages ?: old.ownerPackages,
            ownerUidSource = if (old.ownerUid == null && ownerUid != null) ownerUidSource ?: old.ownerUidSource else old.ownerUidSource,
            attributionStatus = if (ownerConflict) {
                "CONFLICT"
            } else {
                // A blank or lower-ranked status never replaces the stored one. See
                // strongerAttribution.
                strongerAttribution(old.attributionStatus, attributionStatus)
            },
            backgroundSemantics = nextBackgroundSemantics,
            remoteBytesObserved = if (action == "REMOTE_RESPONSE") {
                // The largest byte count reported so far is kept, not a sum. Actions other than
                // REMOTE_RESPONSE leave the counter unchanged.
                maxOf(old.remoteBytesObserved, remoteBytesObserved)
            } else {
                old.remoteBytesObserved
            },
            remoteRelation = nextRemoteRelation
        )
        events.add(0, updated)
        markEventsDirty(context)
        return updated
    }

    /**
     * Records observed outbound bytes on the newest flow with matching endpoints. Later responses
     * read this value when deciding remoteRelation.
     */
    @Synchronized
    fun annotateOutboundEvidence(
        context: Context,
        packageNames: String,
        protocol: String,
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int,
        bytesObserved: Long,
        observedAt: Long,
        appVisibility: String,
        visibilitySource: String,
        ownerUid: Int?,
        ownerPackages: String? = null,
        ownerUidSource: String,
        attributionStatus: String
    ): FlowEvent? {
        // A zero or negative count is ignored before the list is even loaded, and null is
        // returned.
        if (bytesObserved <= 0L) return null
        val events = mutableEvents(context)
        val idx = events.indexOfFirst {
            it.packageNames == packageNames &&
                it.protocol.equals(protocol, ignoreCase = true) &&
                it.localAddress == localAddress &&
                it.localPort == localPort &&
                it.remoteAddress == remoteAddress &&
                it.remotePort == remotePort
        }
        if (idx < 0) return null
        val old = events.removeAt(idx)
        // Same rule as annotateDestinationAction: UNKNOWN never overwrites a known visibility, and
        // the source stays with the kept value.
        val safeVisibility = when {
            appVisibility == "UNKNOWN" && old.appVisibility != "UNKNOWN" -> old.appVisibility
            else -> appVisibility
        }
        val safeVisibilitySource = if (appVisibility == "UNKNOWN" && old.appVisibility != "UNKNOWN") {
            old.visibilitySource
        } else {
            visibilitySource
        }
        val ownerConflict = old.ownerUid != null && ownerUid != null && old.ownerUid != ownerUid
        val updated = old.copy(
            lastSeen = maxOf(old.lastSeen, observedAt),
            appVisibility = safeVisibility,
            visibilitySource = safeVisibilitySource,
            ownerUid = old.ownerUid ?: ownerUid,
            ownerPackages = if (ownerConflict) old.ownerPackages else ownerPackages ?: old.ownerPackages,
            ownerUidSource = if (old.ownerUid == null && ownerUid != null) ownerUidSource else old.ownerUidSource,
            attributionStatus = if (ownerConflict) {
                "CONFLICT"
            } else {
                strongerAttribution(old.attributionStatus, attributionStatus)
            },
            outboundBytesObserved = maxOf(old.outboundBytesObserved, bytesObserved),
            backgroundOutboundBytesObserved = if (safeVisibility == "BACKGROUND") {
                maxOf(old.backgroundOutboundBytesObserved, bytesObserved)
            } else {
                old.backgroundOutboundBytesObserved
            }
        )
        events.add(0, updated)
        markEventsDirty(context)
        return updated
    }

    @Synchronized
    fun readRaw(context: Context): String = rawText(context)

    /**
     * Returns a snapshot list, so callers cannot add to or remove from the cached list.
     */
    @Synchronized
    fun readEvents(context: Context): List<FlowEvent> = mutableEvents(context).toList()

    /**
     * Commits immediately instead of waiting for the flush delay. A task already queued later
     * finds both flags false and writes nothing.
     */
    @Synchronized
    fun clear(context: Context) {
        cachedRaw = ""
        cachedEvents = mutableListOf()
        rawDirty = false
        eventsDirty = false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_RAW)
            .remove(KEY_EVENTS)
            .commit()
    }

    /**
     * Keeps the higher-ranked status, and on a tie keeps the existing one. Example: existing MATCH
     * (4) with candidate OBSERVED (3) stays MATCH, while candidate MISMATCH (5) replaces it.
     * Unrecognized strings rank 0.
     */
    private fun strongerAttribution(existing: String, candidate: String?): String {
        if (candidate.isNullOrBlank()) return existing
        return if (attributionRank(candidate) > attributionRank(existing)) candidate else existing
    }

    private fun attributionRank(value: String): Int = when (value) {
        "CONFLICT" -> 6
        "MISMATCH" -> 5
        "MATCH" -> 4
        "OBSERVED" -> 3
        "UNKNOWN" -> 2
        "POLICY_ONLY" -> 1
        else -> 0
    }

    /**
     * A blank string returns an empty list. Entries that are not objects are skipped. Any
     * exception discards the whole list rather than keeping part of it. Missing fields get
     * defaults, and the initial visibility fields fall back to the current ones.
     */
    private fun parseEvents(raw: String): List<FlowEvent> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // optJSONObject returns null for entries that are not objects, and continue
                    // skips them.
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        FlowEvent(
                            firstSeen = obj.optLong("firstSeen"),
                            lastSeen = obj.optLong("lastSeen"),
                            appLabel = obj.optString("appLabel", "<unknown app>"),
                            packageNames = obj.optString("packageNames", "<unknown>"),
                            uid = obj.optInt("uid", -1),
                            protocol = obj.optString("protocol", "?"),
                            localAddress = obj.optString("localAddress", "?"),
                            localPort = obj.optInt("localPort", -1),
                            remoteAddress = obj.optString("remoteAddress", "?"),
                            remotePort = obj.optInt("remotePort", -1),
                            destinationScope = obj.optString("destinationScope", "Destination"),
                            serviceLabel = obj.optString("serviceLabel", "Network traffic"),
                            dnsQuestion = obj.optString("dnsQuestion", "").takeIf { it.isNotBlank() },
                            action = obj.optString("action", "DROP"),
                            identityDomain = obj.optString("identityDomain", "").takeIf { it.isNotBlank() },
                            identitySource = obj.optString("identitySource", "").takeIf { it.isNotBlank() },
                            appVisibility = obj.optString("appVisibility", "UNKNOWN"),
                            visibilitySource = obj.optString("visibilitySource", "NOT_CAPTURED"),
                            initialAppVisibility = obj.optString("initialAppVisibility", obj.optString("appVisibility", "UNKNOWN")),
                            initialVisibilitySource = obj.optString("initialVisibilitySource", obj.optString("visibilitySource", "NOT_CAPTURED")),
                            ownerUid = obj.optInt("ownerUid", -1).takeIf { it >= 0 },
                            ownerPackages = obj.optString("ownerPackages", "").takeIf { it.isNotBlank() },
                            ownerUidSource = obj.optString("ownerUidSource", "NOT_CHECKED"),
                            attributionStatus = obj.optString("attributionStatus", "POLICY_ONLY"),
                            backgroundSemantics = obj.optString("backgroundSemantics", "NONE"),
                            outboundBytesObserved = obj.optLong("outboundBytesObserved", 0L).coerceAtLeast(0L),
                            backgroundOutboundBytesObserved = obj.optLong("backgroundOutboundBytesObserved", 0L).coerceAtLeast(0L),
                            remoteBytesObserved = obj.optLong("remoteBytesObserved", 0L).coerceAtLeast(0L),
                            remoteRelation = obj.optString("remoteRelation", "NONE"),
                            count = obj.optInt("count", 1).coerceAtLeast(1)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Nullable fields are left out when null. parseEvents reads a missing string as blank and a
     * missing ownerUid as -1, and turns both back into null, so those fields come back unchanged
     * when the list is reloaded.
     */
    private fun toJson(events: List<FlowEvent>): JSONArray {
        val array = JSONArray()
        for (event in events) {
            array.put(
                JSONObject().apply {
                    put("firstSeen", event.firstSeen)
                    put("lastSeen", event.lastSeen)
                    put("appLabel", event.appLabel)
                    put("packageNames", event.packageNames)
                    put("uid", event.uid)
                    put("protocol", event.protocol)
                    put("localAddress", event.localAddress)
                    put("localPort", event.localPort)
                    put("remoteAddress", event.remoteAddress)
                    put("remotePort", event.remotePort)
                    put("destinationScope", event.destinationScope)
                    put("serviceLabel", event.serviceLabel)
                    event.dnsQuestion?.let { put("dnsQuestion", it) }
                    put("action", event.action)
                    event.identityDomain?.let { put("identityDomain", it) }
                    event.identitySource?.let { put("identitySource", it) }
                    put("appVisibility", event.appVisibility)
                    put("visibilitySource", event.visibilitySource)
                    put("initialAppVisibility", event.initialAppVisibility)
                    put("initialVisibilitySource", event.initialVisibilitySource)
                    event.ownerUid?.let { put("ownerUid", it) }
                    event.ownerPackages?.let { put("ownerPackages", it) }
                    put("ownerUidSource", event.ownerUidSource)
                    put("attributionStatus", event.attributionStatus)
                    put("backgroundSemantics", event.backgroundSemantics)
                    put("outboundBytesObserved", event.outboundBytesObserved)
                    put("backgroundOutboundBytesObserved", event.backgroundOutboundBytesObserved)
                    put("remoteBytesObserved", event.remoteBytesObserved)
                    put("remoteRelation", event.remoteRelation)
                    put("count", event.count)
                }
            )
        }
        return array
    }
}
