/*
 * Keeps an app-wide, hash-chained log of evidence receipts in memory and persists it to
 * SharedPreferences as a JSON array. Each append takes the running sequence and the last hash,
 * inserts the new receipt newest first, trims the list and schedules a delayed flush. read returns
 * a snapshot, verify recomputes the chain, and flushNow and clear act on the store at once. All
 * mutable state is guarded by this object's monitor, including inside the background flush task,
 * and is loaded lazily by the first call that takes a Context.
 */
package com.telrevel.app

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object EvidenceReceiptStore {
    private const val PREFS = "gatekeeper_evidence"
    private const val KEY_RECEIPTS = "receipts_json"
    private const val KEY_SEQUENCE = "sequence"
    private const val KEY_LAST_HASH = "last_hash"
    /**
     * Older receipts are dropped from the tail past this cap, so after 801 appends the kept list
     * holds sequences 2 to 801.
     */
    private const val MAX_RECEIPTS = 800
    private const val GENESIS = "GENESIS"
    private const val FLUSH_DELAY_MS = 5000L

    /**
     * One daemon thread runs the delayed flushes, so writes happen one at a time and never keep
     * the process alive.
     */
    private val flushExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "gatekeeper-receipt-flush").apply { isDaemon = true }
    }
    private var loaded = false
    private var receipts = mutableListOf<EvidenceReceipt>()
    private var sequence = 0L
    private var lastHash = GENESIS
    /**
     * True while memory differs from what was last committed; flushLocked writes only when it is
     * set.
     */
    private var dirty = false
    /**
     * Many appends within the delay share one scheduled write instead of each queueing its own.
     */
    private var flushPending = false

    @Synchronized
    fun append(
        context: Context,
        source: EvidenceSource,
        eventType: String,
        subject: String,
        detail: String,
        timestamp: Long = System.currentTimeMillis()
    ): EvidenceReceipt {
        // Loading first lets the sequence continue from the persisted value rather than restart at
        // 1.
        ensureLoaded(context)
        sequence += 1
        val previousHash = lastHash.ifBlank { GENESIS }
        // Each hash covers the previous receipt's hash, chaining the receipts together.
        val canonical = listOf(
            sequence.toString(),
            timestamp.toString(),
            source.name,
            eventType,
            subject,
            detail,
            previousHash
        ).joinToString("|")
        val hash = canonical.sha256()
        val receipt = EvidenceReceipt(
            sequence = sequence,
            timestamp = timestamp,
            source = source,
            eventType = eventType,
            subject = subject,
            detail = detail,
            previousHash = previousHash,
            hash = hash
        )
        // Index 0 is always the newest receipt, so trimming from the end removes the oldest.
        receipts.add(0, receipt)
        while (receipts.size > MAX_RECEIPTS) {
            receipts.removeAt(receipts.lastIndex)
        }
        lastHash = hash
        dirty = true
        // The scheduled task keeps this context for up to five seconds, so the application context
        // is passed rather than the caller's.
        scheduleFlush(context.applicationContext)
        return receipt
    }

    @Synchronized
    fun read(context: Context): List<EvidenceReceipt> {
        ensureLoaded(context)
        // A copy, so callers can iterate while appends go on.
        return receipts.toList()
    }

    /**
     * Walks oldest to newest and checks that each receipt's previousHash equals the prior
     * receipt's hash and that its hash matches a fresh SHA-256 of the same pipe-joined fields
     * append uses. The oldest receipt's previousHash is taken as given, so a trimmed list still
     * passes. An empty list counts as valid.
     */
    fun verify(receiptsNewestFirst: List<EvidenceReceipt>): Boolean {
        if (receiptsNewestFirst.isEmpty()) return true
        val chronological = receiptsNewestFirst.asReversed()
        chronological.forEachIndexed { index, receipt ->
            val expectedPrevious = if (index == 0) receipt.previousHash else chronological[index - 1].hash
            if (index > 0 && receipt.previousHash != expectedPrevious) return false
            val canonical = listOf(
                receipt.sequence.toString(),
                receipt.timestamp.toString(),
                receipt.source.name,
                receipt.eventType,
                receipt.subject,
                receipt.detail,
                receipt.previousHash
            ).joinToString("|")
            if (canonical.sha256() != receipt.hash) return false
        }
        return true
    }

    @Synchronized
    fun flushNow(context: Context) {
        ensureLoaded(context)
        flushLocked(context.applicationContext)
    }

    @Synchronized
    fun clear(context: Context) {
        // Marking loaded stops a later call from reloading the prefs that are erased here.
        loaded = true
        receipts.clear()
        sequence = 0L
        lastHash = GENESIS
        dirty = false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or corrupt JSON comes back from parse as an empty list.
        receipts = parse(prefs.getString(KEY_RECEIPTS, "[]").orEmpty()).toMutableList()
        // Taking the larger of the stored counter and the highest loaded sequence keeps new
        // numbers increasing even if the counter key is absent.
        sequence = maxOf(
            prefs.getLong(KEY_SEQUENCE, 0L),
            receipts.maxOfOrNull { it.sequence } ?: 0L
        )
        // The stored last hash wins; otherwise the hash of the highest-sequence receipt is used,
        // and GENESIS when there are none.
        lastHash = prefs.getString(KEY_LAST_HASH, null)
            ?: receipts.maxByOrNull { it.sequence }?.hash
            ?: GENESIS
        loaded = true
    }

    private fun scheduleFlush(context: Context) {
        if (flushPending) return
        flushPending = true
        flushExecutor.schedule(
            {
                // Same monitor as the @Synchronized methods, so a flush cannot interleave with an
                // append.
                synchronized(this) {
                    flushPending = false
                    flushLocked(context)
                }
            },
            FLUSH_DELAY_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun flushLocked(context: Context) {
        if (!dirty) return
        val startedAt = System.nanoTime()
        // commit writes synchronously while the lock is held, so appends wait for the write to
        // finish.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SEQUENCE, sequence)
            .putString(KEY_LAST_HASH, lastHash)
            .putString(KEY_RECEIPTS, toJson(receipts).toString())
            .commit()
        dirty = false
        PerformanceStats.recordReceiptFlush(System.nanoTime() - startedAt)
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters in all.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun parse(raw: String): List<EvidenceReceipt> {
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val json = array.optJSONObject(index) ?: continue
                    val sourceName = json.optString("source", EvidenceSource.UNKNOWN.name)
                    add(
                        EvidenceReceipt(
                            sequence = json.optLong("sequence"),
                            timestamp = json.optLong("timestamp"),
                            source = runCatching { EvidenceSource.valueOf(sourceName) }
                                .getOrDefault(EvidenceSource.UNKNOWN),
                            eventType = json.optString("eventType", "UNKNOWN"),
                            subject = json.optString("subject", "<unknown>"),
                            detail = json.optString("detail", ""),
                            previousHash = json.optString("previousHash", GENESIS),
                            hash = json.optString("hash", "")
                        )
                    )
                }
            }
        } catch (_: Throwable) {
            // Any failure discards every entry, so the store starts empty, though the sequence can
            // still continue from the stored counter.
            emptyList()
        }
    }

    /**
     * Keeps list order, newest first, and the field names parse reads back.
     */
    private fun toJson(receipts: List<EvidenceReceipt>): JSONArray {
        val array = JSONArray()
        receipts.forEach { receipt ->
            array.put(
                JSONObject()
                    .put("sequence", receipt.sequence)
                    .put("timestamp", receipt.timestamp)
                    .put("source", receipt.source.name)
                    .put("eventType", receipt.eventType)
                    .put("subject", receipt.subject)
                    .put("detail", receipt.detail)
                    .put("previousHash", receipt.previousHash)
                    .put("hash", receipt.hash)
            )
        }
        return array
    }
}
