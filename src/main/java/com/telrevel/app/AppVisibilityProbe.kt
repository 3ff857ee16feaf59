/*
 * Reports whether a given package was last seen in the foreground or background, using Android
 * usage events from the past 30 minutes. currentState first checks a small per-package cache, then
 * the usage-access app op, and then scans events for the target's latest visibility transition,
 * mapping it to FOREGROUND, BACKGROUND or UNKNOWN with a reason. Every computed snapshot, UNKNOWN
 * ones included, passes through cache, so repeated calls within five seconds skip the query. The
 * cache map is only touched inside the object's synchronized methods.
 */
package com.telrevel.app

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import kotlin.math.abs

object AppVisibilityProbe {
    // Access-ordered map that evicts the least recently used package beyond the limit.
    private val cacheByPackage = object : LinkedHashMap<String, CachedVisibility>(MAX_CACHE_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedVisibility>?): Boolean =
            size > MAX_CACHE_ENTRIES
    }

    private const val CACHE_WINDOW_MS = 5_000L
    private const val LOOKBACK_MS = 30L * 60_000L
    private const val MAX_CACHE_ENTRIES = 64

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        // unsafeCheckOpNoThrow only exists from API 29, so on older devices the call throws and
        // runCatching falls back to the deprecated checkOpNoThrow.
        val mode = runCatching {
            appOps.unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), context.packageName)
        }.getOrElse {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    @Synchronized
    fun currentState(context: Context, targetPackage: String, atTime: Long): AppVisibilitySnapshot {
        // A hit needs the cached time within 5,000 ms of atTime in either direction: with an entry
        // cached at 10,000, a query at 14,000 or 6,000 hits and one at 15,001 misses. The lookup
        // also refreshes the entry's recency, even when the entry has expired.
        cacheByPackage[targetPackage]
            ?.takeIf { abs(atTime - it.cachedAt) <= CACHE_WINDOW_MS }
            ?.let {
                PerformanceStats.recordVisibilityCacheHit()
                // The cached state and source are reused, but the copy is stamped with the
                // caller's time.
                return it.snapshot.copy(observedAt = atTime)
            }

        if (!hasUsageAccess(context)) {
            return cache(targetPackage, atTime, AppVisibilitySnapshot("UNKNOWN", "USAGE_ACCESS_NOT_GRANTED", atTime))
        }

        val queryStartedAtNs = System.nanoTime()
        val usageStats = context.getSystemService(UsageStatsManager::class.java)
        // With atTime 2,000,000 the window is 200,000 to 2,001,000, and an atTime under 1,800,000
        // clamps begin to 0.
        val begin = (atTime - LOOKBACK_MS).coerceAtLeast(0L)
        val end = atTime + 1_000L
        val events = runCatching { usageStats.queryEvents(begin, end) }.getOrNull()
            ?: run {
                PerformanceStats.recordVisibilityQuery(System.nanoTime() - queryStartedAtNs)
                return cache(targetPackage, atTime, AppVisibilitySnapshot("UNKNOWN", "USAGE_EVENTS_UNAVAILABLE", atTime))
            }

        val event = UsageEvents.Event()
        var latestTimestamp = Long.MIN_VALUE
        var latestState: Int? = null

        // Keep the most recent foreground/background transition of the target package.
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // Events at the same timestamp as the current latest still pass, so a tie read later
            // replaces the earlier one. Other event types never move latestTimestamp.
            if (event.packageName != targetPackage || event.timeStamp > end || event.timeStamp < latestTimestamp) {
                continue
            }
            when (event.eventType) {
                UsageEvents.Event.MOVE_TO_FOREGROUND,
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    latestTimestamp = event.timeStamp
                    latestState = event.eventType
                }
                UsageEvents.Event.MOVE_TO_BACKGROUND,
                UsageEvents.Event.ACTIVITY_STOPPED -> {
                    latestTimestamp = event.timeStamp
                    latestState = event.eventType
                }
            }
        }

        val state = when (latestState) {
            UsageEvents.Event.MOVE_TO_FOREGROUND, UsageEvents.Event.ACTIVITY_RESUMED -> "FOREGROUND"
            UsageEvents.Event.MOVE_TO_BACKGROUND, UsageEvents.Event.ACTIVITY_STOPPED -> "BACKGROUND"
            else -> "UNKNOWN"
        }
        val reason = if (state == "UNKNOWN") "NO_RECENT_USAGE_EVENT" else "ANDROID_USAGE_EVENTS"
        val result = AppVisibilitySnapshot(state, reason, atTime)
        PerformanceStats.recordVisibilityQuery(System.nanoTime() - queryStartedAtNs)
        return cache(targetPackage, atTime, result)
    }

    @Synchronized
    private fun cache(
        targetPackage: String,
        atTime: Long,
        snapshot: AppVisibilitySnapshot,
    ): AppVisibilitySnapshot {
        cacheByPackage[targetPackage] = CachedVisibility(atTime, snapshot)
        return snapshot
    }
    private data class CachedVisibility(
        val cachedAt: Long,
        val snapshot: AppVisibilitySnapshot,
    )
}
