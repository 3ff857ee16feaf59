/*
 * Tracks which Android networks offer Internet without being a VPN and keeps the best of them as a
 * stored health snapshot. start() clears the stored snapshot, registers a network callback on a
 * main-looper handler, then scans every current network. Callback events and the scan both pass
 * through recordCandidate into the candidates map, and each change runs publishBest, which picks
 * one snapshot and hands it to persist. persist always writes the store but only emits log and
 * receipt lines on a state change or once the heartbeat interval has passed. stop() is final: the
 * stopped flag is never reset, so a stopped monitor cannot be started again.
 */
package com.telrevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

/**
 * rawSink receives timestamped free-text lines and receiptSink receives structured records as
 * (evidence source, event name, subject, detail); subject is echoed into every record as
 * selectedApp.
 */
class BypassPathHealthMonitor(
    private val context: Context,
    private val rawSink: (String) -> Unit,
    private val receiptSink: (EvidenceSource, String, String, String) -> Unit,
    private val subject: String
) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One-way flag set only by stop(); every entry point checks it first, so callbacks that arrive
     * late are dropped.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Insertion order matters: publishBest falls back to the first-inserted candidate, and
     * re-putting an existing network updates its value without moving it.
     */
    private val candidates = LinkedHashMap<Network, BypassPathHealthSnapshot>()
    private var registered = false
    /**
     * Signature and time of the last emitted snapshot; lastPublishedAt of 0L means nothing has
     * been emitted yet, which forces the next persist to emit.
     */
    private var lastPublishedSignature: String? = null
    private var lastPublishedAt = 0L

    /**
     * recordCandidate still rechecks these capabilities itself, because the initial scan walks all
     * networks, VPNs included.
     */
    private val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable carries no capabilities, so inspect looks them up before recording.
            inspect(network, "NONVPN_AVAILABLE")
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            recordCandidate(network, capabilities, "NONVPN_CAPABILITIES_CHANGED")
        }

        override fun onLost(network: Network) {
            if (stopped.get()) return
            // Removing before publishBest means the lost network can no longer be picked; if it
            // was the last candidate, the result becomes NO_NON_VPN_INTERNET_NETWORK.
            candidates.remove(network)
            publishBest("NONVPN_LOST; lost=$network")
        }
    }

    fun start() {
        if (stopped.get() || registered) return

        // Stale stored data is cleared so it isn't read as current, and the signature and
        // timestamp are reset so the first publish always emits.
        BypassPathHealthStore.clear(context)
        candidates.clear()
        lastPublishedSignature = null
        lastPublishedAt = 0L

        // A registration failure is reported to both sinks and start returns before scanning,
        // leaving registered false so a later start() can retry.
        registered = runCatching {
            connectivityManager.registerNetworkCallback(request, callback, handler)
            true
        }.getOrElse { failure ->
            val now = Instant.now()
            rawSink(
                "$now NON-VPN SUBSTRATE MONITOR ERROR | stage=register | " +
                    "${failure.javaClass.simpleName}: ${failure.message}"
            )
            receiptSink(
                EvidenceSource.OBSERVED,
                "NONVPN_SUBSTRATE_MONITOR_ERROR",
                subject,
                "stage=register; ${failure.javaClass.simpleName}: ${failure.message}"
            )
            false
        }
        if (!registered) return

        val now = Instant.now()
        rawSink(
            "$now NON-VPN SUBSTRATE MONITOR STARTED | evidence=OBSERVED | " +
                "request=INTERNET+NOT_VPN | selectedApp=$subject | externalProbe=false"
        )
        receiptSink(
            EvidenceSource.OBSERVED,
            "NONVPN_SUBSTRATE_MONITOR_STARTED",
            subject,
            "basis=Android NetworkRequest(INTERNET+NOT_VPN); selectedApp=$subject; " +
                "externalProbe=false; limitation=device-level availability only"
        )

        // Covers networks that were already up before registration, since callbacks may only
        // report later changes.
        connectivityManager.allNetworks.forEach { network ->
            inspect(network, "INITIAL_NETWORK_SCAN")
        }
        // Guarantees one emitted snapshot even when the scan found no candidate.
        publishBest("INITIAL_SNAPSHOT")
    }

    fun stop() {
        // compareAndSet lets only the first stop() call proceed.
        if (!stopped.compareAndSet(false, true)) return
        if (registered) {
            // Unregister errors are ignored so that candidates is still cleared.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            registered = false
        }
        candidates.clear()
    }

    private fun inspect(network: Network, source: String) {
        if (stopped.get()) return
        // A network that vanished can give null or throw; either way it is skipped without
        // touching the candidates.
        val capabilities = runCatching {
            connectivityManager.getNetworkCapabilities(network)
        }.getOrNull() ?: return
        recordCandidate(network, capabilities, source)
    }

    private fun recordCandidate(
        network: Network,
        capabilities: NetworkCapabilities,
        source: String
    ) {
        if (stopped.get()) return

        val internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val notVpn = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val vpnTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        // A network that drops a required capability or gains VPN transport is removed; publishing
        // only when it had been a candidate avoids emitting for networks never tracked.
        if (!internet || !notVpn || vpnTransport) {
            if (candidates.remove(network) != null) {
                publishBest("$source; excluded=$network")
            }
            return
        }

        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val status = if (validated) {
            "VALIDATED_NON_VPN_AVAILABLE"
        } else {
            "NON_VPN_AVAILABLE_NOT_VALIDATED"
        }
        // candidateCount 1 is a per-entry value; publishBest replaces it with the map size.
        candidates[network] = BypassPathHealthSnapshot(
            status = status,
            network = network.toString(),
            candidateCount = 1,
            internetCapability = true,
            validated = validated,
            observedAt = System.currentTimeMillis()
        )
        publishBest(source)
    }

    private fun publishBest(source: String) {
        if (stopped.get()) return

        // Prefer a validated candidate, otherwise fall back to the first one seen.
        val best = candidates.values.firstOrNull { it.validated }
            ?: candidates.values.firstOrNull()
        // The copy refreshes count and time but keeps status, network and validated from the
        // chosen entry.
        val snapshot = best?.copy(
            candidateCount = candidates.size,
            observedAt = System.currentTimeMillis()
        ) ?: BypassPathHealthSnapshot(
            status = "NO_NON_VPN_INTERNET_NETWORK",
            network = "NONE",
            candidateCount = 0,
            internetCapability = false,
            validated = false,
            observedAt = System.currentTimeMillis()
        )

        persist(snapshot, source)
    }

    private fun persist(snapshot: BypassPathHealthSnapshot, source: String) {
        // The store is written on every call, even when no log line follows, so its observedAt
        // stays current.
        BypassPathHealthStore.save(context, snapshot)

        val now = System.currentTimeMillis()
        // observedAt is left out, so a new timestamp alone never counts as a state change.
        val signature = buildString {
            append(snapshot.status).append('|')
            append(snapshot.network).append('|')
            append(snapshot.candidateCount).append('|')
            append(snapshot.internetCapability).append('|')
            append(snapshot.validated)
        }
        val stateChanged = signature != lastPublishedSignature
        // The heartbeat is only checked when persist runs; with no timer, a heartbeat appears only
        // when some event arrives after the interval.
        val heartbeatDue = lastPublishedAt == 0L || now - lastPublishedAt >= HEALTH_HEARTBEAT_MS
        if (!stateChanged && !heartbeatDue) return

        val reason = if (stateChanged) "STATE_CHANGE" else "HEARTBEAT"
        val detail = "status=${snapshot.status}; network=${snapshot.network}; " +
            "candidates=${snapshot.candidateCount}; internet=${snapshot.internetCapability}; " +
            "validated=${snapshot.validated}; source=$source; emission=$reason; " +
            "selectedApp=$subject; request=INTERNET+NOT_VPN; externalProbe=false; " +
            "limitation=device-level availability only"

        rawSink("${Instant.now()} NON-VPN SUBSTRATE HEALTH | evidence=OBSERVED | $detail")
        receiptSink(
            EvidenceSource.OBSERVED,
            "NONVPN_SUBSTRATE_HEALTH",
            subject,
            detail
        )
        lastPublishedSignature = signature
        lastPublishedAt = now

        // The warning is emitted in addition to the health record whenever an empty result is
        // emitted, heartbeats included.
        if (snapshot.status == "NO_NON_VPN_INTERNET_NETWORK") {
            receiptSink(
                EvidenceSource.OBSERVED,
                "NONVPN_SUBSTRATE_WARNING",
                subject,
                "$detail; interpretation=no Android-reported non-VPN Internet candidate currently available; per-app reachability remains UNKNOWN"
            )
        }
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
         */
        private const val HEALTH_HEARTBEAT_MS = 30 * 60 * 1000L
    }
}
