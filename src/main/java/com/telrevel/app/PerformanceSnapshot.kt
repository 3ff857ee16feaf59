/*
 * Carries one read of the PerformanceStats counters: a count, a total and a maximum for each timed
 * operation, with totals and maxima in nanoseconds, plus wall and CPU milliseconds since the last
 * reset.
 */
package com.telrevel.app

data class PerformanceSnapshot(
    val elapsedMs: Long,
    val processCpuMs: Long,
    val nativeEventLines: Long,
    val visibilityCacheHits: Long,
    val visibilityQueries: Long,
    val visibilityQueryTotalNanos: Long,
    val visibilityQueryMaxNanos: Long,
    val ownerLookups: Long,
    val ownerLookupTotalNanos: Long,
    val ownerLookupMaxNanos: Long,
    val captureFlushes: Long,
    val captureFlushTotalNanos: Long,
    val captureFlushMaxNanos: Long,
    val receiptFlushes: Long,
    val receiptFlushTotalNanos: Long,
    val receiptFlushMaxNanos: Long,
    val baselineFlushes: Long,
    val baselineFlushTotalNanos: Long,
    val baselineFlushMaxNanos: Long,
    val nativeEventFileBytes: Long
)
