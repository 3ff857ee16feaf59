/*
 * Keeps a lazily loaded, in-memory list of per-app, per-domain baseline entries, backed by a JSON
 * string in private shared preferences. observe merges each sighting into the matching entry,
 * skips rapid repeats, tracks visibility counts and the strongest identity source, and reports
 * transitions such as a first sighting or becoming established. Every change marks the cache dirty
 * and schedules one delayed flush on a background thread, while flushNow and clear write at once.
 * The public methods and the flush task all lock this object, which guards cachedEntries, dirty
 * and flushPending.
 */
package com.telrevel.app

import android.content.Context
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object BehaviorBaselineStore {
    private const val PREFS = "gatekeeper_behavior_baseline"
    private const val KEY_ENTRIES = "entries_json"
    /**
     * Cap on stored pairs; once it is exceeded, the entries with the oldest lastSeen are dropped
     * first.
     */
    private const val MAX_ENTRIES = 2400
    /**
     * Repeat sightings no more than 2 s after lastSeen refresh the entry without raising its
     * counts.
     */
    private const val DEDUPE_WINDOW_MS = 2_000L
    private const val FLUSH_DELAY_MS = 10_000L
    const val ESTABLISHED_OBSERVATION_COUNT = 3
    // Promotion to an established baseline requires both enough repetition and
    // a minimum time span between first and last observation.
    const val ESTABLISHED_MIN_SPAN_MS = 5L * 60L * 1000L

    /**
     * Null until the first read, so stored prefs are parsed at most once; clear replaces it with
     * an empty list rather than null, so no reload follows.
     */
    private var cachedEntries: MutableList<BehaviorBaselineEntry>? = null
    private var dirty = false
    /**
     * True while a flush task is queued, so bursts of changes share one scheduled write.
     */
    private var flushPending = false

    /**
     * A daemon thread, so a queued flush does not keep the process alive.
     */
    private val flushExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "gatekeeper-baseline-flush").apply { isDaemon = true }
    }

    /**
     * Callers must hold the object lock; the returned list is the live cache, so changes to it are
     * what later flushes persist.
     */
    private fun mutableEntries(context: Context): MutableList<BehaviorBaselineEntry> {
        val cached = cachedEntries
        if (cached != null) return cached
        val loaded = parseEntries(
            context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ENTRIES, "[]")
                .orEmpty()
        ).toMutableList()
        cachedEntries = loaded
        return loaded
    }

    private fun markDirty(context: Context) {
        dirty = true
        // Writes are held in memory and persisted together after a short delay.
        if (!flushPending) {
            flushPending = true
            val applicationContext = context.applicationContext
            // The task takes the same monitor as the @Synchronized methods, so it never writes
            // while observe is mid-update; it clears flushPending first so a later change
            // schedules a new flush.
            flushExecutor.schedule({
                synchronized(this) {
                    flushPending = false
                    flushLocked(applicationContext)
                }
            }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    fun flushNow(context: Context) {
        // Persists pending changes immediately instead of waiting for the delayed flush.
        mutableEntries(context)
        flushLocked(context.applicationContext)
    }

    /**
     * Caller must hold the lock; commit writes synchronously on the calling thread, which is the
     * flush thread for delayed flushes.
     */
    private fun flushLocked(applicationContext: Context) {
        // Nothing changed since the last write, or clear already reset the store, so the queued
        // task becomes a no-op.
        if (!dirty) return
        val startedAt = System.nanoTime()
        applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ENTRIES, toJson(cachedEntries ?: emptyList<BehaviorBaselineEntry>()).toString())
            .commit()
        dirty = false
        PerformanceStats.recordBaselineFlush(System.nanoTime() - startedAt)
    }

    @Synchronized
    fun observe(
        context: Context,
        packageName: String,
        domain: String,
        identitySource: String,
        visibility: AppVisibilitySnapshot,
        observedAt: Long
    ): BehaviorBaselineObservation {
        val normalizedDomain = normalizeDomain(domain)
        val entries = mutableEntries(context)
        // The match uses the normalized domain, so "Example.COM." and "example.com" update the
        // same entry.
        val existingIndex = entries.indexOfFirst { it.packageName == packageName && it.domain == normalizedDomain }
        // The old entry is removed here and re-added as a new immutable value below, so the list
        // never holds two entries for the pair.
        val existing = if (existingIndex >= 0) entries.removeAt(existingIndex) else null
        val firstEver = existing == null
        val previouslyEstablished = existing?.let(::isEstablished) == true
        val previousBackgroundCount = existing?.backgroundCount ?: 0
        // Identity confidence never decreases.
        val strongestSource = chooseStrongerSource(existing?.strongestIdentitySource, identitySource)
        // Example: existing "INFERRED" (rank 2) and candidate "OBSERVED" (rank 3) gives "OBSERVED"
        // and sourceUpgraded true.
        val sourceUpgraded = existing != null && strongestSource != existing.strongestIdentitySource
        // Count at most one repeated observation per pair inside a small window.
        val shouldCountRepetition = existing == null ||
            observedAt < existing.lastSeen ||
            observedAt - existing.lastSeen > DEDUPE_WINDOW_MS
        val nextCount = (existing?.observationCount ?: 0) +
            if (shouldCountRepetition) 1 else 0
        // firstSeen stays at the value set when the entry was created, and lastSeen only moves
        // forward.
        val updated = BehaviorBaselineEntry(
            packageName = packageName,
            domain = normalizedDomain,
            firstSeen = existing?.firstSeen ?: observedAt,
            lastSeen = maxOf(existing?.lastSeen ?: observedAt, observedAt),
            observationCount = maxOf(nextCount, if (existing == null) 1 else 0),
            strongestIdentitySource = strongestSource,
            foregroundCount = (existing?.foregroundCount ?: 0) +
                if (shouldCountRepetition && visibility.state == "FOREGROUND") 1 else 0,
            backgroundCount = (existing?.backgroundCount ?: 0) +
                if (shouldCountRepetition && visibility.state == "BACKGROUND") 1 else 0,
            unknownVisibilityCount = (existing?.unknownVisibilityCount ?: 0) +
                if (shouldCountRepetition && visibility.state == "UNKNOWN") 1 else 0
        )

        entries.add(0, updated)
        // The sort is stable, so the updated entry stays ahead of others with an equal lastSeen,
        // and the list stays newest-first for the trim below.
        if (entries.size > 1) entries.sortByDescending { it.lastSeen }
        while (entries.size > MAX_ENTRIES) entries.removeAt(entries.lastIndex)
        markDirty(context)
        val nowEstablished = isEstablished(updated)
        return BehaviorBaselineObservation(
            entry = updated,
            firstEver = firstEver,
            // Only a background-after-no-background transition is reported here.
            firstBackgroundObservation = previousBackgroundCount == 0 && updated.backgroundCount > 0,
            sourceUpgraded = sourceUpgraded,
            isEstablished = nowEstablished,
            becameEstablished = !previouslyEstablished && nowEstablished
        )
    }

    @Synchronized
    fun entriesForApp(context: Context, packageName: String?): List<BehaviorBaselineEntry> {
        // Null or blank names give an empty result; otherwise a new sorted copy is returned, never
        // the live cache.
        if (packageName.isNullOrBlank()) return emptyList()
        return mutableEntries(context)
            .filter { it.packageName == packageName }
            .sortedByDescending { it.lastSeen }
    }

    @Synchronized
    fun allEntries(context: Context): List<BehaviorBaselineEntry> {
        return mutableEntries(context)
            .sortedByDescending { it.lastSeen }
    }

    @Synchronized
    fun removeLegacyPseudoSubjects(context: Context): Int {
        val entries = mutableEntries(context)
        val before = entries.size
        // whole-device/selected-app pseudo subjects are not per-app baseline identities.
        entries.removeAll { it.packageName == "whole-device" || it.packageName == "selected-app" }
        val removed = before - entries.size
        if (removed > 0) markDirty(context)
        return removed
    }

    @Synchronized
    fun clear(context: Context) {
        // Resets dirty and writes the removal at once, so a flush that is already queued then
        // finds nothing to write.
        cachedEntries = mutableListOf()
        dirty = false
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ENTRIES)
            .commit()
    }

    /**
     * Example: 3 observations spanning 299_999 ms are not established; the same count over 300_000
     * ms is. The lastSeen >= firstSeen check excludes negative spans.
     */
    fun isEstablished(entry: BehaviorBaselineEntry): Boolean {
        return entry.observationCount >= ESTABLISHED_OBSERVATION_COUNT &&
            entry.lastSeen >= entry.firstSeen &&
            entry.lastSeen - entry.firstSeen >= ESTABLISHED_MIN_SPAN_MS
    }

    fun normalizeDomain(domain: String): String {
        // Only trims whitespace and trailing dots and lowercases with Locale.ROOT, so the result
        // does not depend on the device locale.
        val clean = domain.trim().trimEnd('.').lowercase(Locale.ROOT)
        return clean
    }

    private fun chooseStrongerSource(existing: String?, candidate: String): String {
        if (existing == null) return candidate
        // The candidate must rank strictly higher, so on a tie, such as TLS SNI against HTTP host,
        // the existing source is kept.
        return if (sourceRank(candidate) > sourceRank(existing)) candidate else existing
    }

    private fun sourceRank(source: String): Int {
        return when (source) {
            "OBSERVED_TLS_SNI" -> 4
            "OBSERVED_HTTP_HOST" -> 4
            "OBSERVED" -> 3
            "INFERRED" -> 2
            else -> 1
        }
    }

    private fun parseEntries(raw: String): List<BehaviorBaselineEntry> {
        // Malformed stored data yields an empty list.
        return runCatching { parseEntriesStrict(raw) }.getOrElse { emptyList() }
    }

    private fun parseEntriesStrict(raw: String): List<BehaviorBaselineEntry> {
        val array = JSONArray(raw)
        val parsed = mutableListOf<BehaviorBaselineEntry>()
        // Items that are not objects or that lack a packageName or domain are skipped; missing
        // timestamps read as 0, and counts are clamped so observationCount is at least 1 and the
        // others are never negative.
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val packageName = item.optString("packageName")
            if (packageName.isBlank()) continue
            val domain = item.optString("domain")
            if (domain.isBlank()) continue
            parsed += BehaviorBaselineEntry(
                packageName = packageName,
                domain = domain,
                firstSeen = item.optLong("firstSeen"),
                lastSeen = item.optLong("lastSeen"),
                observationCount = item.optInt("observationCount", 1).coerceAtLeast(1),
                strongestIdentitySource = item.optString("strongestIdentitySource", "INFERRED"),
                foregroundCount = item.optInt("foregroundCount", 0).coerceAtLeast(0),
                backgroundCount = item.optInt("backgroundCount", 0).coerceAtLeast(0),
                unknownVisibilityCount = item.optInt("unknownVisibilityCount", 0).coerceAtLeast(0)
            )
        }
        return parsed
    }

    /**
     * Writes the same keys that parseEntriesStrict reads, so a flushed list reloads with the same
     * field values.
     */
    private fun toJson(entries: List<BehaviorBaselineEntry>): JSONArray {
        return JSONArray().apply {
            entries.forEach { entry ->
                put(JSONObject().apply {
                    put("packageName", entry.packageName)
                    put("domain", entry.domain)
                    put("firstSeen", entry.firstSeen)
                    put("lastSeen", entry.lastSeen)
                    put("observationCount", entry.observationCount)
                    put("strongestIdentitySource", entry.strongestIdentitySource)
                    put("foregroundCount", entry.foregroundCount)
                    put("backgroundCount", entry.backgroundCount)
                    put("unknownVisibilityCount", entry.unknownVisibilityCount)
                })
            }
        }
    }

}
