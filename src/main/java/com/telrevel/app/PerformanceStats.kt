/*
 * Keeps process-wide performance counters that any thread can update without locks. reset starts a
 * measuring period and snapshot reads it. Each timed operation owns a count, a running total and a
 * maximum, all fed through record, while plain events only increment a single counter. Until reset
 * stores a start time, snapshot reports zero elapsed time and zero CPU time. Counters are read one
 * at a time, so a snapshot taken during updates can mix values from before and after a record
 * call.
 */
package com.telrevel.app

import android.os.Process
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

object PerformanceStats {
    /**
     * Zero means reset has never run, and snapshot relies on that.
     */
    private val startElapsedMs = AtomicLong()
    private val startCpuMs = AtomicLong()
    private val nativeLines = AtomicLong()
    private val visibilityHits = AtomicLong()
    private val visibilityQueryCount = AtomicLong()
    private val visibilityQueryTotal = AtomicLong()
    private val visibilityQueryMax = AtomicLong()
    private val ownerLookupCount = AtomicLong()
    private val ownerLookupTotal = AtomicLong()
    private val ownerLookupMax = AtomicLong()
    private val captureFlushCount = AtomicLong()
    private val captureFlushTotal = AtomicLong()
    private val captureFlushMax = AtomicLong()
    private val receiptFlushCount = AtomicLong()
    private val receiptFlushTotal = AtomicLong()
    private val receiptFlushMax = AtomicLong()
    private val baselineFlushCount = AtomicLong()
    private val baselineFlushTotal = AtomicLong()
    private val baselineFlushMax = AtomicLong()

    /**
     * The start times are stored before the counters are zeroed one by one, so a record call
     * running at the same moment may be counted in either the old period or the new one.
     */
    fun reset() {
        startElapsedMs.set(SystemClock.elapsedRealtime())
        startCpuMs.set(Process.getElapsedCpuTime())
        listOf(
            nativeLines,
            visibilityHits,
            visibilityQueryCount,
            visibilityQueryTotal,
            visibilityQueryMax,
            ownerLookupCount,
            ownerLookupTotal,
            ownerLookupMax,
            captureFlushCount,
            captureFlushTotal,
            captureFlushMax,
            receiptFlushCount,
            receiptFlushTotal,
            receiptFlushMax,
            baselineFlushCount,
            baselineFlushTotal,
            baselineFlushMax
        ).forEach { it.set(0L) }
    }

    /**
     * The trailing let {} discards the new count, so these functions return Unit like the
     * record-based ones.
     */
    fun recordNativeLine() = nativeLines.incrementAndGet().let {}
    fun recordVisibilityCacheHit() = visibilityHits.incrementAndGet().let {}
    fun recordVisibilityQuery(nanos: Long) = record(visibilityQueryCount, visibilityQueryTotal, visibilityQueryMax, nanos)
    fun recordOwnerLookup(nanos: Long) = record(ownerLookupCount, ownerLookupTotal, ownerLookupMax, nanos)
    fun recordCaptureFlush(nanos: Long) = record(captureFlushCount, captureFlushTotal, captureFlushMax, nanos)
    fun recordReceiptFlush(nanos: Long) = record(receiptFlushCount, receiptFlushTotal, receiptFlushMax, nanos)
    fun recordBaselineFlush(nanos: Long) = record(baselineFlushCount, baselineFlushTotal, baselineFlushMax, nanos)

    fun snapshot(nativeEventFileBytes: Long): PerformanceSnapshot {
        val startedAt = startElapsedMs.get()
        val startedCpu = startCpuMs.get()
        return PerformanceSnapshot(
            elapsedMs = if (startedAt > 0L) {
                (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            } else {
                // No start time has been recorded yet, so this reports zero rather than the time
                // since boot.
                0L
            },
            processCpuMs = if (startedCpu > 0L) {
                (Process.getElapsedCpuTime() - startedCpu).coerceAtLeast(0L)
            } else {
                0L
            },
            nativeEventLines = nativeLines.get(),
            visibilityCacheHits = visibilityHits.get(),
            visibilityQueries = visibilityQueryCount.get(),
            visibilityQueryTotalNanos = visibilityQueryTotal.get(),
            visibilityQueryMaxNanos = visibilityQueryMax.get(),
            ownerLookups = ownerLookupCount.get(),
            ownerLookupTotalNanos = ownerLookupTotal.get(),
            ownerLookupMaxNanos = ownerLookupMax.get(),
            captureFlushes = captureFlushCount.get(),
            captureFlushTotalNanos = captureFlushTotal.get(),
            captureFlushMaxNanos = captureFlushMax.get(),
            receiptFlushes = receiptFlushCount.get(),
            receiptFlushTotalNanos = receiptFlushTotal.get(),
            receiptFlushMaxNanos = receiptFlushMax.get(),
            baselineFlushes = baselineFlushCount.get(),
            baselineFlushTotalNanos = baselineFlushTotal.get(),
            baselineFlushMaxNanos = baselineFlushMax.get(),
            nativeEventFileBytes = nativeEventFileBytes.coerceAtLeast(0L)
        )
    }

    private fun record(count: AtomicLong, total: AtomicLong, max: AtomicLong, nanos: Long) {
        // Negative durations are clamped to zero, so they neither shrink the total nor become the
        // maximum. For example, -5 adds 0 to the total.
        val safe = nanos.coerceAtLeast(0L)
        // The count and the total are raised separately, so a reader can briefly see a count
        // without its duration.
        count.incrementAndGet()
        total.addAndGet(safe)
        // Raise the stored maximum unless another thread already holds a value at least as large.
        while (true) {
            val current = max.get()
            // If compareAndSet fails, another thread changed the maximum between get and set, and
            // the loop reads it again. For example, the stored value is 40 and safe is 70, then
            // another thread writes 90; the retry sees 70 ≤ 90 and stops.
            if (safe <= current || max.compareAndSet(current, safe)) {
                break
            }
        }
    }
}
