/*
 * Watches non-VPN internet networks and asks for a restart once when the underlay chosen at
 * construction is lost or its first IPv4 DNS server changes, or, when none was chosen, when any
 * such network appears. start registers a callback on the main looper and stop unregisters it.
 * trigger reports each detection to both sinks before calling onRestartNeeded, and the two flags
 * keep it one-shot and silent after stop.
 */
package com.telrevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

class UnderlayHandoffMonitor(
    context: Context,
    private val initialNetwork: Network?,
    private val initialDns: String?,
    private val onRestartNeeded: (String) -> Unit,
    private val rawSink: (String) -> Unit,
    private val receiptSink: (EvidenceSource, String, String, String) -> Unit,
    private val subject: String
) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val stopped = AtomicBoolean(false)
    /**
     * Never reset, so one monitor requests at most one restart, and a fresh instance is needed to
     * watch again.
     */
    private val triggered = AtomicBoolean(false)
    private var registered = false

    /**
     * NOT_VPN keeps VPN networks out of the callbacks, so they only ever concern non-VPN networks.
     */
    private val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // When a network was chosen, newly available networks are ignored; only the
            // no-underlay case treats any arrival as a handoff.
            if (initialNetwork == null) {
                trigger("physical_underlay_became_available; network=$network; previousDns=NONE")
            }
        }

        override fun onLost(network: Network) {
            if (network == initialNetwork) {
                trigger("selected_underlay_lost; network=$network; previousDns=${initialDns ?: "NONE"}")
            }
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            if (network != initialNetwork || stopped.get()) return
            // Only the first IPv4 server counts, and a change is reported only when both old and
            // new values exist, so a null initialDns never triggers here.
            val newDns = linkProperties.dnsServers.firstOrNull { it is Inet4Address }?.hostAddress?.takeIf { it.isNotBlank() }
            if (initialDns != null && newDns != null && newDns != initialDns) {
                trigger("selected_underlay_dns_changed; network=$network; previousDns=$initialDns; newDns=$newDns")
            }
        }
    }

    fun start() {
        if (stopped.get() || registered) return
        // A registration failure is reported to both sinks and leaves registered false, so the
        // monitor stays inert.
        registered = runCatching {
            connectivityManager.registerNetworkCallback(request, callback, handler)
            true
        }.getOrElse { error ->
            rawSink("${Instant.now()} UNDERLAY MONITOR ERROR | stage=register | ${error::class.java.simpleName}: ${error.message}")
            receiptSink(
                EvidenceSource.OBSERVED,
                "UNDERLAY_MONITOR_ERROR",
                subject,
                "stage=register; ${error::class.java.simpleName}: ${error.message}"
            )
            false
        }
        if (!registered) return
        rawSink("${Instant.now()} UNDERLAY MONITOR STARTED | selected=${initialNetwork ?: "NONE"} | dns=${initialDns ?: "NONE"} | action=restart-on-loss-or-dns-change")
        receiptSink(
            EvidenceSource.OBSERVED,
            "UNDERLAY_MONITOR_STARTED",
            subject,
            "selected=${initialNetwork ?: "NONE"}; dns=${initialDns ?: "NONE"}; action=restart-on-loss-or-dns-change"
        )
        // A chosen VPN network, or one whose capabilities can't be read, would never reach the
        // callbacks, so it triggers at once, on the caller's thread.
        if (initialNetwork != null) {
            val capabilities = runCatching { connectivityManager.getNetworkCapabilities(initialNetwork) }.getOrNull()
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                trigger(
                    "selected_underlay_not_observable_after_start; network=$initialNetwork; previousDns=${initialDns ?: "NONE"}"
                )
            }
        }
    }

    fun stop() {
        // Only the first call proceeds, and stopped is set before unregistering, so trigger
        // ignores any callback still queued.
        if (!stopped.compareAndSet(false, true)) return
        if (registered) {
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            registered = false
        }
    }

    private fun trigger(reason: String) {
        if (stopped.get() || !triggered.compareAndSet(false, true)) return
        rawSink("${Instant.now()} UNDERLAY HANDOFF DETECTED | $reason")
        receiptSink(EvidenceSource.OBSERVED, "UNDERLAY_HANDOFF_DETECTED", subject, reason)
        onRestartNeeded(reason)
    }
}
