/*
 * Watches port-53 transport events and judges whether the selected DNS server still answers. Each
 * outbound write to that server is stored by flow key with its time, and a main-looper timer
 * checks it after the response timeout. Any response from the selected server clears all pending
 * and timed-out state and reports either the first contact or a recovery; responses from other
 * servers only stamp a time used in reports. When enough timeouts fall within the failure window,
 * the monitor checks the initial underlying network, then either records a degraded status once or
 * requests a single failover through the callback. Every status change is persisted through
 * ForwardDnsHealthStore and sent to both sinks, and stop cancels all timers and makes later events
 * ignored.
 */
package com.telrevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Tracks native-DNS writes to the selected server and its remote responses, requesting failover after repeated timeouts. */
class ForwardDnsHealthMonitor(
    context: Context,
    private val initialNetwork: Network?,
    private val selectedDns: String,
    private val reportedDns: String?,
    private val fallbackDns: String,
    private val fallbackActive: Boolean,
    private val allowFailover: Boolean,
    private val onFailoverNeeded: (String) -> Unit,
    private val rawSink: (String) -> Unit,
    private val receiptSink: (EvidenceSource, String, String, String) -> Unit,
    private val subject: String
) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val appContext = context.applicationContext
    /**
     * Timeout checks always run on the main thread, whatever thread calls observe.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once set, observe and evaluateTimeout return early; compareAndSet in stop makes its cleanup
     * run only once.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Set when failover is requested and never reset, so onFailoverNeeded runs at most once per
     * instance.
     */
    private val triggered = AtomicBoolean(false)
    /**
     * Guards the two collections and the response and degraded-state fields below.
     */
    private val lock = Any()
    /**
     * Maps flow key to write time in milliseconds; insertion order lets the eldest entry be
     * evicted first.
     */
    private val pendingSelectedWrites = LinkedHashMap<String, Long>()
    /**
     * Times at which writes were judged unanswered, oldest first, trimmed to FAILURE_WINDOW_MS on
     * each timeout.
     */
    private val timedOutWrites = ArrayDeque<Long>()
    private var selectedResponseRecorded = false
    /**
     * A value of 0 means no response from another server has been seen yet.
     */
    private var lastAlternateDnsResponseAt = 0L
    /**
     * Non-null after a silence warning; the next response from the selected server reports a
     * recovery from this status.
     */
    private var degradedStatus: String? = null
    /**
     * Each warning flag stops its warning from being repeated until a recovery resets it.
     */
    private var unvalidatedWarningRecorded = false
    private var noFailoverWarningRecorded = false

    /**
     * Only persists and reports the starting configuration; it starts no timer and changes no
     * state.
     */
    fun start() {
        persist(
            if (fallbackActive) "FALLBACK_ACTIVE_AWAITING_RESPONSE" else "MONITORING_SELECTED_DNS",
            "allowFailover=$allowFailover; externalProbe=false"
        )
        val detail = "selectedDns=$selectedDns; reportedDns=${reportedDns ?: "NONE"}; " +
            "fallbackDns=$fallbackDns; fallbackActive=$fallbackActive; allowFailover=$allowFailover; " +
            "timeoutMs=$DNS_RESPONSE_TIMEOUT_MS; threshold=$UNANSWERED_WRITE_THRESHOLD; " +
            "windowMs=$FAILURE_WINDOW_MS; externalProbe=false"
        rawSink("${Instant.now()} FORWARD DNS HEALTH MONITOR STARTED | evidence=OBSERVED | $detail")
        receiptSink(EvidenceSource.OBSERVED, "FORWARD_DNS_HEALTH_MONITOR_STARTED", subject, detail)
    }

    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        // A null token removes every pending timeout callback.
        handler.removeCallbacksAndMessages(null)
        synchronized(lock) {
            pendingSelectedWrites.clear()
            timedOutWrites.clear()
        }
    }

    fun observe(event: ForwardDnsTransportEvent) {
        // Only DNS-port traffic is considered, and nothing is recorded after stop.
        if (stopped.get() || event.remotePort != DNS_PORT) return
        when (event.direction) {
            ForwardDnsTransportDirection.OUTBOUND_WRITE -> observeWrite(event)
            ForwardDnsTransportDirection.REMOTE_RESPONSE -> observeResponse(event)
        }
    }

    private fun observeWrite(event: ForwardDnsTransportEvent) {
        if (event.remoteAddress != selectedDns) return
        val inserted = synchronized(lock) {
            // A repeated write on the same flow keeps its first timestamp and posts no second
            // timer, so the timeout counts from the first unanswered write.
            if (pendingSelectedWrites.containsKey(event.flowKey)) return@synchronized false
            pendingSelectedWrites[event.flowKey] = System.currentTimeMillis()
            // Beyond 128 pending entries the eldest is dropped; its timer later finds no entry and
            // returns. The break ends the loop if no key can be found.
            while (pendingSelectedWrites.size > MAX_PENDING_WRITES) {
                pendingSelectedWrites.entries.firstOrNull()?.key?.let(pendingSelectedWrites::remove)
                    ?: break
            }
            true
        }
        if (!inserted) return
        // Posted outside the lock, and only for a newly stored flow.
        handler.postDelayed({ evaluateTimeout(event.flowKey) }, DNS_RESPONSE_TIMEOUT_MS)
    }

    private fun observeResponse(event: ForwardDnsTransportEvent) {
        val now = System.currentTimeMillis()
        if (event.remoteAddress != selectedDns) {
            // A response from another server only updates this time, which appears in failure
            // reports as alternateDnsResponseRecent.
            synchronized(lock) { lastAlternateDnsResponseAt = now }
            return
        }

        val firstResponse: Boolean
        val recoveredFrom: String?
        synchronized(lock) {
            // One response from the selected server clears every pending write, not just this
            // flow's, so all outstanding timers find nothing.
            pendingSelectedWrites.clear()
            timedOutWrites.clear()
            firstResponse = !selectedResponseRecorded
            recoveredFrom = degradedStatus
            selectedResponseRecorded = true
            degradedStatus = null
            // The warnings are re-armed only when recovering from a degraded status.
            if (recoveredFrom != null) {
                unvalidatedWarningRecorded = false
                noFailoverWarningRecorded = false
            }
        }
        // Later responses while already healthy produce no output.
        if (!firstResponse && recoveredFrom == null) return

        val status = if (fallbackActive) "FALLBACK_RESPONDING" else "SELECTED_DNS_RESPONDING"
        val baseDetail = "selectedDns=$selectedDns; flowKey=${event.flowKey}; protocol=${event.protocol}; " +
            "proof=remote-to-device-bytes; fallbackActive=$fallbackActive; externalProbe=false"
        if (recoveredFrom != null) {
            val detail = "$baseDetail; recoveredFrom=$recoveredFrom; action=current-health-restored"
            persist(status, detail)
            rawSink("${Instant.now()} FORWARD DNS HEALTH RECOVERED | evidence=OBSERVED | $detail")
            receiptSink(EvidenceSource.OBSERVED, "FORWARD_DNS_HEALTH_RECOVERED", subject, detail)
        } else {
            persist(status, baseDetail)
            rawSink("${Instant.now()} FORWARD DNS RESPONSE OBSERVED | evidence=OBSERVED | $baseDetail")
            receiptSink(EvidenceSource.OBSERVED, "FORWARD_DNS_RESPONSE_OBSERVED", subject, baseDetail)
        }
    }

    private fun evaluateTimeout(flowKey: String) {
        if (stopped.get() || triggered.get()) return
        val now = System.currentTimeMillis()
        val unansweredCount: Int
        val alternateResponseRecent: Boolean
        synchronized(lock) {
            // A missing entry means the flow was answered, evicted or cleared, so the check ends.
            val writtenAt = pendingSelectedWrites[flowKey] ?: return
            val elapsed = now - writtenAt
            // If the check runs before the full timeout has passed, it reposts for the remainder;
            // for example, a write made 4,200 ms ago is checked again in 800 ms.
            if (elapsed < DNS_RESPONSE_TIMEOUT_MS) {
                handler.postDelayed({ evaluateTimeout(flowKey) }, DNS_RESPONSE_TIMEOUT_MS - elapsed)
                return
            }
            pendingSelectedWrites.remove(flowKey)
            timedOutWrites.addLast(now)
            // Drops timeouts older than 20 s; for example, with timeouts at 1 s, 7 s, 13 s and 19
            // s, all four remain and the threshold of 4 is met, but a timeout at 0 s is dropped
            // when another is recorded at 21 s.
            while (!timedOutWrites.isEmpty() && now - timedOutWrites.peekFirst() > FAILURE_WINDOW_MS) {
                timedOutWrites.removeFirst()
            }
            unansweredCount = timedOutWrites.size
            alternateResponseRecent = lastAlternateDnsResponseAt > 0L &&
                now - lastAlternateDnsResponseAt <= ALTERNATE_RESPONSE_WINDOW_MS
        }
        if (unansweredCount < UNANSWERED_WRITE_THRESHOLD) return

        // Network validation is checked only once the threshold is reached.
        val underlayValidated = isInitialUnderlayValidated()
        val proofDetail = "selectedDns=$selectedDns; reportedDns=${reportedDns ?: "NONE"}; " +
            "unansweredNativeDnsWrites=$unansweredCount; timeoutMs=$DNS_RESPONSE_TIMEOUT_MS; " +
            "windowMs=$FAILURE_WINDOW_MS; selectedDnsRemoteResponses=0-since-window; " +
            "alternateDnsResponseRecent=$alternateResponseRecent; underlay=${initialNetwork ?: "NONE"}; " +
            "underlayValidated=$underlayValidated; externalProbe=false"
        // Silence on an unvalidated or VPN network is reported once as degraded, and no failover
        // is requested.
        if (!underlayValidated) {
            if (unvalidatedWarningRecorded) return
            unvalidatedWarningRecorded = true
            synchronized(lock) { degradedStatus = "DNS_SILENCE_UNDERLAY_NOT_VALIDATED" }
            val detail = "$proofDetail; action=no-failover-without-validated-underlay"
            persist("DNS_SILENCE_UNDERLAY_NOT_VALIDATED", detail)
            rawSink("${Instant.now()} FORWARD DNS SILENCE OBSERVED | evidence=OBSERVED | $detail")
            receiptSink(EvidenceSource.OBSERVED, "FORWARD_DNS_SILENCE_OBSERVED", subject, detail)
            return
        }
        // When failover is not allowed, the silence is only reported once as a warning.
        if (!allowFailover) {
            if (noFailoverWarningRecorded) return
            noFailoverWarningRecorded = true
            synchronized(lock) { degradedStatus = "DNS_SILENCE_NO_FURTHER_FAILOVER" }
            val detail = "$proofDetail; fallbackActive=$fallbackActive; " +
                "action=warning-only-no-further-automatic-restart"
            persist("DNS_SILENCE_NO_FURTHER_FAILOVER", detail)
            rawSink("${Instant.now()} FORWARD DNS HEALTH WARNING | evidence=OBSERVED | $detail")
            receiptSink(EvidenceSource.OBSERVED, "FORWARD_DNS_HEALTH_WARNING", subject, detail)
            return
        }
        // compareAndSet ensures that concurrent or later threshold hits cannot request a second
        // failover.
        if (!triggered.compareAndSet(false, true)) return
        val action = "single-controlled-failover-restart; historyCleared=false"
        val detail = "$proofDetail; fallbackDns=$fallbackDns; action=$action"
        persist("DNS_FAILOVER_REQUESTED", detail)
        rawSink("${Instant.now()} FORWARD DNS FAILURE THRESHOLD MET | evidence=OBSERVED | $detail")
        receiptSink(EvidenceSource.OBSERVED, "FORWARD_DNS_FAILURE_THRESHOLD_MET", subject, detail)
        // Runs on the main thread with the full detail; timedOutWrites is not cleared here.
        onFailoverNeeded(detail)
    }

    /**
     * Returns true only if the initial network exists, its capabilities can be read, it is not a
     * VPN, and it has both the INTERNET and VALIDATED capabilities. Any exception or null result
     * gives false.
     */
    private fun isInitialUnderlayValidated(): Boolean {
        val network = initialNetwork ?: return false
        val capabilities = runCatching { connectivityManager.getNetworkCapabilities(network) }
            .getOrNull() ?: return false
        return !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Each call overwrites the single stored snapshot and stamps it with the current time.
     */
    private fun persist(status: String, detail: String) {
        ForwardDnsHealthStore.save(
            appContext,
            ForwardDnsHealthSnapshot(
                status,
                selectedDns,
                reportedDns ?: "NONE",
                detail,
                System.currentTimeMillis()
            )
        )
    }

    companion object {
        /**
         * A write counts as unanswered after 5 s, and 4 such writes within 20 s meet the failure
         * threshold.
         */
        const val DNS_RESPONSE_TIMEOUT_MS = 5_000L
        const val UNANSWERED_WRITE_THRESHOLD = 4
        const val FAILURE_WINDOW_MS = 20_000L
        /**
         * Decides only the alternateDnsResponseRecent flag in the report text; it does not affect
         * failover.
         */
        const val ALTERNATE_RESPONSE_WINDOW_MS = 30_000L
        private const val DNS_PORT = 53
        private const val MAX_PENDING_WRITES = 128
    }
}
