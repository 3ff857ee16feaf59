/*
 * Runs one protection session from the saved policy. Focused modes first pass the consent gate.
 * The block modes read every packet from the tun, record it as a BLOCKED flow and drop it; the
 * forward modes hand the tun to the native engine (tun2proxy) and run the evidence observer, the
 * owner oracle for an exact destination, and the three monitors beside it. Stop, from the screen
 * or onRevoke, tears it all down, lowers the runtime flag and expires allow-once decisions.
 */
package com.telrevel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.github.shadowsocks.bg.Tun2proxy
import com.telrevel.core.NetworkIntelligence
import com.telrevel.core.PacketParseResult
import com.telrevel.core.PacketParser
import java.io.FileInputStream
import java.io.IOException
import java.net.Inet4Address
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Session state lives in the instance fields below. startSession fills them, stopTunWork and
 * stopSession empty them, and a non-null policy marks a running session, so both start and stop
 * are guarded by it.
 */
class GatekeeperVpnService : VpnService() {
    companion object {
        /**
         * onStartCommand reads only ACTION_STOP. Any other action, a missing action or a null
         * intent starts a session.
         */
        const val ACTION_START = "com.telrevel.app.action.START"
        const val ACTION_STOP = "com.telrevel.app.action.STOP"
        private const val CHANNEL_ID = "gatekeeper_session"
        private const val NOTIFICATION_ID = 1

        /** True while a session runs in this process; a dead process reads false. */
        @Volatile
        var running = false
            private set

        /**
         * Expires both allow-once decisions with their receipts, as a stopped session must.
         */
        fun expireAllowOnce(context: Context, reason: String) {
            ConsentControlStore.expireAllowOnce(context)?.let { consent ->
                EvidenceReceiptStore.append(
                    context, EvidenceSource.OBSERVED, "CONSENT_ALLOW_ONCE_EXPIRED", consent.packageName,
                    "decision=${consent.decision}; package=${consent.packageName}; persistence=${consent.persistence}; reason=$reason"
                )
            }
            DestinationControlStore.expireAllowOnce(context)?.let { rule ->
                EvidenceReceiptStore.append(
                    context, EvidenceSource.OBSERVED, "DESTINATION_ALLOW_ONCE_EXPIRED", rule.packageName,
                    "protocol=${rule.protocol}; destination=${rule.endpoint}; decision=${rule.decision}; reason=$reason"
                )
            }
        }
    }

    /**
     * Monitor restart requests are posted here, so restartForwarding runs on the main looper.
     * stopSession clears every pending post before tearing down.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a session runs. A repeated start returns at the top of startSession,
     * and a repeated stop returns at the top of stopSession.
     */
    private var policy: GatekeeperPolicy? = null
    private var tun: ParcelFileDescriptor? = null
    /**
     * Set only in drop mode, while engineThread is set only in forward mode. stopTunWork clears
     * both whichever mode ran.
     */
    private var packetChannel: FileChannel? = null
    private var engineThread: Thread? = null
    private var observerStop: AtomicBoolean? = null
    private var observer: ForwardEvidenceObserver? = null
    private var oracle: GatekeeperOwnerOracle? = null
    /**
     * The stop functions of the three monitors of the current forward session. stopTunWork calls
     * each once and then empties the list, so a second teardown calls none.
     */
    private var monitorStops: List<() -> Unit> = emptyList()

    /**
     * Both sinks are bound to this service as context and are handed to the observer and monitors,
     * so all of them write to the same stores.
     */
    private val rawSink: (String) -> Unit = { line -> CaptureStore.appendRaw(this, line) }
    private val receiptSink: (EvidenceSource, String, String, String) -> Unit = { source, type, subject, detail ->
        EvidenceReceiptStore.append(this, source, type, subject, detail)
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it. The lost
     * session is then reported by MainActivity rather than resumed here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // stopSession returns at once when no session runs.
            stopSession("user-stop")
            // A stop without a running session still ends the service.
            stopSelf()
        } else {
            startSession()
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when VPN permission is withdrawn. stopSession also calls stopSelf, so
     * the service ends as well.
     */
    override fun onRevoke() {
        stopSession("vpn-revoked")
    }

    /**
     * After a normal stop, policy is already null, so stopSession here does nothing more than
     * return.
     */
    override fun onDestroy() {
        stopSession("service-destroyed")
        super.onDestroy()
    }

    private fun startSession() {
        // A second start while a session runs is ignored, and the saved policy is not reloaded.
        // Changes wait for a stop and a new start.
        if (policy != null) return
        val saved = GatekeeperPolicyStore.load(this)
        val focused = saved.focused
        val subject = saved.packageName ?: "whole-device"
        // A focused mode needs a package to restrict the tun to, so it stops before consent, the
        // runtime flag or the foreground notification are touched.
        if (focused && saved.packageName.isNullOrBlank()) {
            rawSink("${Instant.now()} SESSION NOT STARTED | mode=${saved.mode} | reason=no selected app")
            stopSelf()
            return
        }
        if (focused) {
            // Any RuntimeException from beginSession counts as a failed consent check. A receipt
            // is written and the service stops with no session state set.
            val consent = try {
                ConsentControlStore.beginSession(this, saved)
            } catch (error: RuntimeException) {
                receiptSink(EvidenceSource.OBSERVED, "CONSENT_VALIDATION_FAILED", subject, "mode=${saved.mode}; reason=${error.message}")
                stopSelf()
                return
            }
            receiptSink(
                EvidenceSource.OBSERVED, "CONSENT_ENFORCEMENT_ACTIVE", consent.packageName,
                "decision=${consent.decision}; package=${consent.packageName}; persistence=${consent.persistence}; " +
                    "expectedEffect=${ConsentControlStore.expectedEffect(consent.decision)}"
            )
        }
        // These are set only after every check has passed. A refused start therefore leaves
        // running false and the runtime state untouched, while failStart later in the path must
        // undo them through stopSession.
        policy = saved
        running = true
        GatekeeperRuntimeState.markActive(this, saved)
        startForeground(NOTIFICATION_ID, notification(saved))
        rawSink("${Instant.now()} SESSION START | mode=${saved.mode} | package=$subject | ${NetworkCompatibility.inspect(this).evidenceDetail()}")
        // Only the two block modes drop packets. Every other mode forwards, starting with the DNS
        // server the underlying network reports.
        if (saved.mode == GatekeeperMode.FOCUSED_BLOCK || saved.mode == GatekeeperMode.FULL_DEVICE_DROP) {
            startDropping(saved)
        } else {
            startForwarding(saved, useFallbackDns = false)
        }
    }

    /**
     * The channel is created on every call. The platform treats creating a channel whose id
     * already exists as an update, so repeated sessions do not multiply channels.
     */
    private fun notification(policy: GatekeeperPolicy): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Protection session", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.gatekeeper_app_icon)
            .setContentTitle("Gatekeeper ${policy.mode}")
            .setContentText(policy.appLabel ?: policy.packageName ?: "whole-device")
            .setOngoing(true)
            .build()
    }

    private fun establishTun(policy: GatekeeperPolicy, dnsServer: String): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("Gatekeeper ${policy.mode}")
            .setMtu(GatekeeperConstants.TUN_MTU)
            .addAddress("10.111.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(dnsServer)
        if (policy.focused) {
            // Non-null here because startSession refuses a focused policy whose package is null or
            // blank.
            builder.addAllowedApplication(policy.packageName!!)
        } else {
            // Keeps this app's own traffic off the tun it reads.
            builder.addDisallowedApplication(packageName)
            // ConsentControlStore keeps this package outside the path; it may not be installed.
            runCatching { builder.addDisallowedApplication(GatekeeperConstants.CHATGPT_PACKAGE) }
        }
        // establish returns null when the app is not prepared for VPN use, and callers then fail
        // the start. Storing the descriptor lets stopTunWork close it.
        return builder.establish().also { tun = it }
    }

    private val GatekeeperPolicy.focused: Boolean
        get() = mode == GatekeeperMode.FOCUSED_BLOCK || mode == GatekeeperMode.FOCUSED_FORWARD

    /**
     * Returns the first IPv4 DNS server of the given network's link properties. The result is null
     * when there is no network, no link properties or only IPv6 servers. For example, a list
     * holding an IPv6 server and then an IPv4 server yields the IPv4 one.
     */
    private fun underlayDns(connectivity: ConnectivityManager?, network: Network?): String? =
        network?.let { connectivity?.getLinkProperties(it) }
            ?.dnsServers?.firstOrNull { it is Inet4Address }?.hostAddress

    private fun startDropping(policy: GatekeeperPolicy) {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // In drop mode the DNS server only configures the tun, since nothing is forwarded.
        val dns = underlayDns(connectivity, connectivity?.activeNetwork) ?: GatekeeperConstants.FORWARD_DNS_FALLBACK
        val tun = establishTun(policy, dns) ?: return failStart("tun not established")
        // Packets are only read and never written back, so every packet an included app sends is
        // dropped after it is recorded.
        val channel = FileInputStream(tun.fileDescriptor).channel.also { packetChannel = it }
        val appIdentifier = policy.packageName ?: "whole-device"
        val appLabel = policy.appLabel ?: appIdentifier
        // -1 for whole-device mode, and also when the package lookup throws, because runCatching
        // turns the failure into null.
        val uid = runCatching { policy.packageName?.let { packageManager.getApplicationInfo(it, 0).uid } }.getOrNull() ?: -1
        // The loop ends only when a read returns a negative count or throws. That happens once
        // stopTunWork closes the channel and the tun.
        thread(name = "gatekeeper-drop", isDaemon = true) {
            // 32767 bytes, the largest Short. Each read fills at most this much with one packet.
            val buffer = ByteBuffer.allocate(Short.MAX_VALUE.toInt())
            // Lives as long as the thread. Only the first packet of each FlowEvidenceKey gets a
            // raw line and a receipt, while every packet is still recorded as an event.
            val seenFlows = HashSet<String>()
            var rejected = 0
            while (true) {
                buffer.clear()
                // An IOException, which a closed channel produces, is treated like end of stream
                // and ends the loop.
                val length = try { channel.read(buffer) } catch (_: IOException) { -1 }
                if (length < 0) break
                // The whole backing array is passed with the read length, so bytes left past
                // length by an earlier longer packet are ignored by the parser.
                val packet = buffer.array()
                when (val result = PacketParser.parse(packet, length)) {
                    is PacketParseResult.Flow -> {
                        val key = result.key
                        val now = System.currentTimeMillis()
                        val event = FlowEvent(
                            firstSeen = now,
                            lastSeen = now,
                            appLabel = appLabel,
                            packageNames = appIdentifier,
                            uid = uid,
                            protocol = key.protocol.name,
                            localAddress = key.localAddress,
                            localPort = key.localPort,
                            remoteAddress = key.remoteAddress,
                            remotePort = key.remotePort,
                            destinationScope = NetworkIntelligence.destinationScope(key.remoteAddress),
                            serviceLabel = NetworkIntelligence.serviceLabel(key.protocol, key.remotePort),
                            dnsQuestion = NetworkIntelligence.extractDnsQuestion(packet, length, result),
                            action = "BLOCKED"
                        )
                        // Recorded for every packet, not just the first of a flow.
                        CaptureStore.recordEvent(this, event)
                        val flowKey = FlowEvidenceKey.fromEvent(event)
                        if (seenFlows.add(flowKey)) {
                            val destination = NetworkIntelligence.formatEndpoint(key.remoteAddress, key.remotePort)
                            rawSink("${Instant.now()} BLOCKED | app=$appLabel | package=$appIdentifier | ${key.protocol} | $destination | dns=${event.dnsQuestion ?: "NONE"}")
                            // Only FOCUSED_BLOCK writes a consent enforcement receipt.
                            // FULL_DEVICE_DROP logs the raw line alone.
                            if (policy.mode == GatekeeperMode.FOCUSED_BLOCK) {
                                receiptSink(
                                    EvidenceSource.OBSERVED, "CONSENT_ENFORCEMENT_RESULT", appIdentifier,
                                    "flowKey=$flowKey; protocol=${key.protocol}; destination=$destination; decision=BLOCK_ALWAYS; result=BLOCKED_BEFORE_REMOTE_FORWARD"
                                )
                            }
                        }
                    }
                    is PacketParseResult.Malformed, is PacketParseResult.Unsupported -> {
                        // Counts rejected packets over the life of this thread. The count appears
                        // in each log line.
                        rejected += 1
                        rawSink("${Instant.now()} DROPPED UNPARSED PACKET | $result | count=$rejected")
                    }
                }
            }
        }
    }

    /**
     * useFallbackDns is true only on a restart requested by the DNS monitor. The first start
     * passes false.
     */
    private fun startForwarding(policy: GatekeeperPolicy, useFallbackDns: Boolean) {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // The underlying network and its DNS server are noted before the tun takes the route.
        val underlay = connectivity?.activeNetwork
        val reportedDns = underlayDns(connectivity, underlay)
        // The fallback is used when it is forced or when the underlay reports no IPv4 server. For
        // example, a forced value of false with a null reportedDns gives true, and the tun and
        // engine then use FORWARD_DNS_FALLBACK.
        val fallbackActive = useFallbackDns || reportedDns == null
        // reportedDns is non-null whenever fallbackActive is false, so the !! cannot fail here.
        val dnsServer = if (fallbackActive) GatekeeperConstants.FORWARD_DNS_FALLBACK else reportedDns!!
        val tun = establishTun(policy, dnsServer) ?: return failStart("tun not established")
        val subject = policy.packageName ?: "whole-device"
        // Shared with the observer and kept in observerStop, so stopTunWork can set it before
        // stopping the observer.
        val stopSignal = AtomicBoolean(false).also { observerStop = it }
        // The DNS monitor's callback posts a restart that forces the fallback server. The restart
        // runs on the main looper, not on the caller's thread.
        val dnsMonitor = ForwardDnsHealthMonitor(
            this, underlay, dnsServer, reportedDns, GatekeeperConstants.FORWARD_DNS_FALLBACK,
            fallbackActive, !fallbackActive, { mainHandler.post { restartForwarding(useFallbackDns = true) } },
            rawSink, receiptSink, subject
        )
        // The observer feeds what it reads to dnsMonitor.observe, so the DNS monitor judges health
        // from forwarded evidence.
        val forwardObserver = ForwardEvidenceObserver(this, policy, underlay, stopSignal, rawSink, receiptSink, dnsMonitor::observe)
        val bypassMonitor = BypassPathHealthMonitor(this, rawSink, receiptSink, subject)
        // The underlay monitor's restart is delayed by UNDERLAY_RESTART_DELAY_MS and keeps this
        // session's DNS choice.
        val underlayMonitor = UnderlayHandoffMonitor(
            this, underlay, reportedDns,
            { mainHandler.postDelayed({ restartForwarding(useFallbackDns) }, GatekeeperConstants.UNDERLAY_RESTART_DELAY_MS) },
            rawSink, receiptSink, subject
        )
        observer = forwardObserver
        // Stored before any monitor starts, so a later teardown reaches all three.
        monitorStops = listOf(dnsMonitor::stop, bypassMonitor::stop, underlayMonitor::stop)
        // The observer starts before the engine thread, which is given the observer's event file
        // path.
        forwardObserver.start()
        dnsMonitor.start()
        bypassMonitor.start()
        underlayMonitor.start()

        // Destination control and the owner oracle exist only with a selected package.
        // Whole-device forwarding runs without both.
        val rule = policy.packageName?.let { DestinationControlStore.prepareForForwarding(this, it) }
        // If the oracle fails to construct or start, the failure is logged and forwarding
        // continues without it. The receipt below then shows ownerOracle=false.
        val ownerOracle = rule?.let { selected ->
            runCatching { GatekeeperOwnerOracle(this, selected).also { it.start() } }
                .onFailure { error -> rawSink("${Instant.now()} OWNER ORACLE NOT STARTED | ${error.message}") }
                .getOrNull()
        }
        oracle = ownerOracle
        if (rule != null) {
            receiptSink(
                EvidenceSource.OBSERVED, "DESTINATION_CONTROL_ACTIVE", rule.packageName,
                "protocol=${rule.protocol}; destination=${rule.endpoint}; decision=${rule.decision}; " +
                    "ownerOracle=${ownerOracle != null}; mode=${policy.mode}"
            )
        }
        // The engine takes its settings as one argument string: the tun fd, the DNS server, the
        // MSS, the observer's event file and DestinationControlStore's control file. When an
        // oracle runs, its own arguments are appended.
        val cliArgs = "tun2proxy-bin --tun-fd ${tun.fd} --dns direct --dns-addr $dnsServer" +
            " --gatekeeper-tcp-mss ${GatekeeperConstants.FORWARD_TCP_MSS}" +
            " --gatekeeper-event-file ${forwardObserver.eventFile.absolutePath}" +
            " --gatekeeper-control-file ${DestinationControlStore.controlFile(this).absolutePath}" +
            (ownerOracle?.nativeArguments() ?: "")
        rawSink("${Instant.now()} FORWARD ENGINE START | dns=$dnsServer | fallbackActive=$fallbackActive | destinationControl=${rule != null}")
        // Tun2proxy.run blocks until the engine exits, and the thread then logs the exit code. An
        // engine exit alone does not end the session.
        engineThread = thread(name = "gatekeeper-tun2proxy", isDaemon = true) {
            val code = Tun2proxy.run(cliArgs, GatekeeperConstants.TUN_MTU.toChar())
            rawSink("${Instant.now()} FORWARD ENGINE EXITED | code=$code")
        }
    }

    /**
     * Reached after policy and running are set, so stopSession does the full teardown, writes the
     * stop receipts and ends the service.
     */
    private fun failStart(reason: String) {
        rawSink("${Instant.now()} SESSION START FAILED | $reason")
        stopSession(reason)
    }

    /** Stops the session parts that run on the tun, leaving the session itself in place. */
    private fun stopTunWork() {
        // The engine is stopped and joined for up to two seconds before the observer and tun are
        // closed. A thread still running after that is dropped as a daemon.
        engineThread?.let { engine ->
            Tun2proxy.stop()
            engine.join(2_000)
        }
        engineThread = null
        observerStop?.set(true)
        observer?.stop()
        observer = null
        observerStop = null
        monitorStops.forEach { it() }
        monitorStops = emptyList()
        oracle?.stop()
        oracle = null
        // Closing either the channel or the tun ends the drop loop's read. runCatching keeps a
        // close failure from skipping the remaining steps.
        runCatching { packetChannel?.close() }
        packetChannel = null
        runCatching { tun?.close() }
        tun = null
    }

    /**
     * Rebuilds only the tun, engine, observer, monitors and oracle. The policy, the runtime state
     * and the allow-once decisions stay in place. It does nothing once the session has stopped.
     */
    private fun restartForwarding(useFallbackDns: Boolean) {
        val current = policy ?: return
        rawSink("${Instant.now()} FORWARD SESSION RESTART | fallbackDns=$useFallbackDns")
        stopTunWork()
        startForwarding(current, useFallbackDns)
    }

    private fun stopSession(reason: String) {
        if (policy == null) return
        // Removes every pending post on this handler first, so a queued monitor restart cannot
        // rebuild the tun after the teardown.
        mainHandler.removeCallbacksAndMessages(null)
        stopTunWork()
        policy = null
        running = false
        // The runtime flag is lowered before the allow-once decisions expire. This matches the
        // order MainActivity uses for a lost session.
        GatekeeperRuntimeState.clearExpectedActive(this)
        expireAllowOnce(this, reason)
        rawSink("${Instant.now()} SESSION STOP | reason=$reason")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
