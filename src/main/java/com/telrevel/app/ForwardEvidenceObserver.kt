/*
 * Turns the native forwarder's pipe-separated event spool and Android physical-network callbacks
 * into deduplicated evidence lines and receipts. A background thread tails the active spool file
 * and hands each line to a handler chosen by its first field. Handlers pull connection-owner and
 * app-visibility attribution and short-lived DNS answer bindings, write to capture and baseline
 * stores, and emit through rawSink and receiptSink. Bounded seen-sets, shared between the tail
 * thread and network callbacks under per-set locks, keep repeated facts from being emitted twice.
 * start() must run before the thread reads anything, and the caller's stopSignal alone ends the
 * tail loop.
 */
package com.telrevel.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.telrevel.core.NetworkIntelligence
import com.telrevel.core.TransportProtocol
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Takes three sinks: rawSink receives one free-text log line per fact, receiptSink receives
 * (source, category, subject, detail), and dnsTransportSink is told about every outbound write and
 * remote response on port 53. None of these sinks feeds back into forwarding. The caller owns
 * stopSignal and must set it to end the tail thread, because stop() does not set it.
 */
class ForwardEvidenceObserver(
    private val service: GatekeeperVpnService,
    private val policy: GatekeeperPolicy,
    private val initialUnderlay: Network?,
    private val stopSignal: AtomicBoolean,
    private val rawSink: (String) -> Unit,
    private val receiptSink: (EvidenceSource, String, String, String) -> Unit,
    private val dnsTransportSink: (ForwardDnsTransportEvent) -> Unit = {}
) {
    // Active spool that the native side appends to. start() truncates it, and the tail thread
    // reads it line by line from the beginning.
    val eventFile: File = File(service.filesDir, "gatekeeper-forward-events-v1.log")
    // Holds the previous active spool after a rotation, so at most two spool files exist at once.
    // It is drained, hashed, staged and then deleted.
    private val drainFile = File(service.filesDir, "gatekeeper-forward-events-v1.drain")
    private val connectivityManager = service.getSystemService(ConnectivityManager::class.java)
    // UID of the policy package, or -1 when no package is set or the package-manager lookup
    // throws. It is reported as policyUid and passed to the owner probe for comparison.
    private val targetUid = runCatching {
        policy.packageName?.let { service.packageManager.getApplicationInfo(it, 0).uid } ?: -1
    }.getOrDefault(-1)
    // Set by start() and cleared by stop(). It is only ever interrupted, never joined.
    private var tailThread: Thread? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Each seen-set records keys whose receipt has already been emitted, and add() returning true
    // marks the first sighting. Every set is guarded by its own monitor and emptied wholesale once
    // it passes its size cap, so a fact seen before a reset can be reported again afterwards.
    private val seenDestinationReceipts = linkedSetOf<String>()
    private val seenDnsReceipts = linkedSetOf<String>()
    private val seenDnsAnswerReceipts = linkedSetOf<String>()
    private val seenCorrelationReceipts = linkedSetOf<String>()
    private val seenTlsSniReceipts = linkedSetOf<String>()
    private val seenTlsEchReceipts = linkedSetOf<String>()
    private val seenHttpHostReceipts = linkedSetOf<String>()
    private val seenRemoteResponseReceipts = linkedSetOf<String>()
    private val seenBackgroundResponseReceipts = linkedSetOf<String>()
    private val seenOutboundReceipts = linkedSetOf<String>()
    private val seenBackgroundOutboundReceipts = linkedSetOf<String>()
    private val seenOwnerUidReceipts = linkedSetOf<String>()
    private val seenOwnerUidConflictReceipts = linkedSetOf<String>()
    // Keys are network|transport|validated, so a change in transport or validation for the same
    // network counts as a new state.
    private val seenNetworkStates = linkedSetOf<String>()
    // Networks that passed the physical filter. onLost uses this set to report only losses of
    // networks that were reported as physical.
    private val knownPhysicalNetworks = linkedSetOf<String>()

    // Short-lived DNS evidence used only to add an INFERRED identity to an
    // already-OBSERVED destination endpoint. It expires and is not an IP blocklist.
    private val dnsBindings = LinkedHashMap<String, MutableList<DnsBinding>>()
    // The drain file is sealed only after this many consecutive empty reads while draining. With a
    // 100 ms sleep after each earlier miss, that is about 200 ms without new lines.
    private val drainQuietPollsRequired = 3

    // The order matters: stats and handoff stores are reset, and the spool files are cleared,
    // before the tail thread starts. Otherwise the thread could replay lines left over from an
    // earlier session.
    fun start() {
        PerformanceStats.reset()
        SessionEvidenceStatsStore.reset(service)
        NativeEvidenceSpoolStatsStore.reset(service)
        NativeEvidenceArchiveHandoff.prepare(service)
        BehaviorNoveltyStatsStore.reset(service)
        BehaviorReviewShadowStore.reset(service)
        // Baseline entries filed under the old pseudo-subjects are removed once per start, and a
        // receipt is emitted only when at least one entry was removed.
        val removedLegacyEntries = BehaviorBaselineStore.removeLegacyPseudoSubjects(service)
        if (removedLegacyEntries > 0) {
            val detail = "removedEntries=$removedLegacyEntries; subjects=whole-device,selected-app; reason=pre-v0.5.43-pseudo-subjects-not-valid-owner-baselines"
            rawSink("${Instant.now()} BEHAVIOR BASELINE MIGRATION | evidence=OBSERVED | $detail")
            receiptSink(EvidenceSource.OBSERVED, "BEHAVIOR_BASELINE_MIGRATION", "device-network", detail)
        }
        // A failure here is logged but does not stop startup, so the tail thread may then open a
        // file left over from an earlier session, or fail to open one at all.
        runCatching {
            eventFile.parentFile?.mkdirs()
            if (drainFile.exists()) drainFile.delete()
            eventFile.writeText("")
        }.onFailure { error ->
            rawSink("${Instant.now()} FORWARD OBSERVER FILE ERROR | ${error.javaClass.simpleName}: ${error.message}")
        }
        // The network callback is registered before the tail thread starts, so physical-network
        // state can be reported while the spool is still empty.
        registerNetworkObserver()
        tailThread = Thread({ tailNativeEvents() }, "gatekeeper-forward-observer").also { it.start() }
        rawSink(
            "${Instant.now()} FORWARD OBSERVER STARTED | nativeEventFile=${eventFile.absolutePath} | " +
                "mode=passive-observation | dnsAnswers=true | ttlCorrelation=true | tlsSni=true | httpHost=true | echAware=true | connectionOwnerUid=true | outboundWriteEvidence=true"
        )
        receiptSink(
            EvidenceSource.OBSERVED,
            "FORWARD_OBSERVER_START",
            policy.packageName ?: "whole-device",
            "sessionEndpoints=true; dnsQuestions=true; dnsAnswers=true; ttlCorrelation=true; tlsSni=true; httpHost=true; echAware=true; connectionOwnerUid=true; outboundWriteEvidence=true; physicalNetworkCallbacks=true; transportMutation=false"
        )
    }

    // Unregistering and clearing the DNS bindings make later lookups start empty. The interrupt
    // only wakes the tail thread: its loop ends when stopSignal is true, or when the interrupt
    // lands during a read and surfaces as another exception.
    fun stop() {
        networkCallback?.let { callback -> runCatching { connectivityManager.unregisterNetworkCallback(callback) } }
        networkCallback = null
        tailThread?.interrupt()
        tailThread = null
        synchronized(dnsBindings) { dnsBindings.clear() }
    }

    // Requests every network that has the INTERNET capability. The VPN and non-physical networks
    // are filtered out later in observePhysicalNetwork rather than in the request.
    private fun registerNetworkObserver() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable supplies no capabilities, so they are fetched here. A null result is
            // dropped by observePhysicalNetwork.
            override fun onAvailable(network: Network) {
                observePhysicalNetwork(network, connectivityManager.getNetworkCapabilities(network))
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                observePhysicalNetwork(network, networkCapabilities)
            }

            // remove() returns whether the key was present. A network that was never recorded as
            // physical, or whose loss was already reported, produces no receipt.
            override fun onLost(network: Network) {
                val key = network.toString()
                val wasPhysical = synchronized(knownPhysicalNetworks) { knownPhysicalNetworks.remove(key) }
                if (!wasPhysical) return
                rawSink("${Instant.now()} PHYSICAL NETWORK LOST | network=$network")
                receiptSink(
                    EvidenceSource.OBSERVED,
                    "PHYSICAL_NETWORK_LOST",
                    "device-network",
                    "network=$network; selectedAtStart=${network == initialUnderlay}; role=physical-candidate"
                )
            }
        }
        // If registration throws, networkCallback stays null, so stop() has nothing to unregister.
        // Physical-network evidence is then absent for the session, and only a warning line is
        // written.
        runCatching {
            connectivityManager.registerNetworkCallback(request, callback)
            networkCallback = callback
        }.onFailure { error ->
            rawSink("${Instant.now()} PHYSICAL NETWORK OBSERVER WARNING | ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    // Passes only non-VPN networks that have INTERNET and at least one Wi-Fi, cellular or Ethernet
    // transport. For example, a validated Wi-Fi network yields transport=WIFI and validated=true.
    private fun observePhysicalNetwork(network: Network, caps: NetworkCapabilities?) {
        if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        val physical = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        if (!physical) return
        // Several transports are joined with "+", so a network carrying both Wi-Fi and cellular
        // reads WIFI+CELLULAR in the state key and the detail.
        val transport = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WIFI")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("CELLULAR")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ETHERNET")
        }.ifEmpty { listOf("OTHER") }.joinToString("+")
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val detail = "network=$network; transport=$transport; internet=true; validated=$validated; selectedAtStart=${network == initialUnderlay}; role=physical-candidate"
        val stateKey = "$network|$transport|$validated"
        // The network is remembered as physical on every callback, even when its state is a
        // duplicate, so a later onLost still reports it after the state set has been emptied.
        synchronized(knownPhysicalNetworks) { knownPhysicalNetworks.add(network.toString()) }
        val firstForState = synchronized(seenNetworkStates) {
            // Once more than 128 states have been recorded the whole set is emptied, so current
            // states of networks may be reported again.
            if (seenNetworkStates.size > 128) seenNetworkStates.clear()
            seenNetworkStates.add(stateKey)
        }
        if (!firstForState) return
        rawSink("${Instant.now()} PHYSICAL NETWORK STATE | $detail")
        receiptSink(EvidenceSource.OBSERVED, "PHYSICAL_NETWORK_STATE", "device-network", detail)
    }

    // Runs on its own thread and polls the spool. When a line is available it is handled at once.
    // When the reader reaches the end of the file, the loop may rotate the spool, seal a finished
    // drain, or sleep for 100 ms. The reader object survives rotation, so lines appended before
    // the rename are still read from the renamed file.
    private fun tailNativeEvents() {
        var reader: RandomAccessFile? = null
        var draining = false
        var quietPolls = 0
        var firstOpen = true
        try {
            while (!stopSignal.get()) {
                try {
                    if (reader == null) {
                        // On the first open, a leftover drain file takes precedence, so its
                        // remaining lines are read before the active spool. Later opens follow a
                        // seal and take the active spool, even when the drain could not be
                        // deleted. The draining flag follows whichever file was opened.
                        val source = if (firstOpen && drainFile.exists()) drainFile else eventFile
                        firstOpen = false
                        reader = RandomAccessFile(source, "r")
                        draining = source == drainFile
                        quietPolls = 0
                    }
                    val currentReader = reader!!
                    // readLine blocks only until it reaches the current end of the file and
                    // returns null there. Lines appended later by the native side are picked up on
                    // the next poll from the same file position.
                    val line = currentReader.readLine()
                    if (line != null) {
                        quietPolls = 0
                        handleNativeEvent(line)
                    } else {
                        // Active spool cap: 1 MiB.
                        if (!draining && eventFile.length() >= NativeEvidenceSpoolStatsStore.ACTIVE_FILE_CAP_BYTES) {
                            val rotatedBytes = eventFile.length()
                            if (rotateNativeEventFile(rotatedBytes)) {
                                draining = true
                                quietPolls = 0
                                // Skipping the sleep lets the reader go straight on with the
                                // renamed file's unread tail.
                                continue
                            }
                        }
                        // Any line read resets quietPolls to 0, so only consecutive misses count.
                        // On the third miss the drain is treated as finished, and the reader is
                        // closed so that the next pass opens the fresh active spool from its
                        // start.
                        if (draining && ++quietPolls >= drainQuietPollsRequired) {
                            runCatching { currentReader.close() }
                            reader = null
                            val retiredBytes = drainFile.length()
                            // A hashing failure leaves sealedSha256 null. Then no segment seal is
                            // recorded, the sequence becomes 0 and a seal failure is counted
                            // instead.
                            val sealedSha256 = runCatching { drainFile.sha256() }.getOrNull()
                            val sealedSequence = sealedSha256
                                ?.let { sha -> NativeEvidenceSpoolStatsStore.recordSegmentSeal(service, retiredBytes, sha) }
                                ?: 0L.also { NativeEvidenceSpoolStatsStore.recordSealFailure(service) }
                            // The segment is staged for archive handoff only when it has both a
                            // hash and a positive sequence. Otherwise staged stays null.
                            val staged = sealedSha256?.takeIf { sealedSequence > 0L }?.let { sha ->
                                NativeEvidenceArchiveHandoff.stage(service, drainFile, sealedSequence, sha, retiredBytes)
                            }
                            // A drain file that is already gone counts as retired. The retired
                            // byte count is recorded whichever way deletion goes.
                            val retired = !drainFile.exists() || runCatching { drainFile.delete() }.getOrDefault(false)
                            NativeEvidenceSpoolStatsStore.recordRetired(service, retiredBytes)
                            draining = false
                            quietPolls = 0
                            // There are three outcomes. A staged segment gives
                            // PENDING_LOCAL_SEALED_BYTES. A hash without staging gives
                            // STAGE_FAILED_METADATA_ONLY. No hash gives SEAL_FAILED.
                            val archiveStatus = when {
                                staged?.staged == true -> "PENDING_LOCAL_SEALED_BYTES"
                                sealedSha256 != null -> "STAGE_FAILED_METADATA_ONLY"
                                else -> "SEAL_FAILED"
                            }
                            val detail = "retiredBytes=$retiredBytes; drainRetired=$retired; " +
                                "segmentSequence=${sealedSequence.takeIf { it > 0L } ?: "UNKNOWN"}; " +
                                "segmentSha256=${sealedSha256 ?: "UNKNOWN"}; " +
                                "archiveStaged=${staged?.staged ?: false}; " +
                                "archiveEvictedSegments=${staged?.evictedSegments ?: 0}; " +
                                "archiveEvictedBytes=${staged?.evictedBytes ?: 0L}; " +
                                "archiveStageError=${staged?.error ?: "NONE"}; " +
                                "activeBytes=${eventFile.length()}; localPolicy=BOUNDED_TRANSIENT_SPOOL; " +
                                "archiveHandoff=$archiveStatus; archiveProvider=NONE; cloudArchive=NOT_YET_ENABLED"
                            rawSink("${Instant.now()} NATIVE EVIDENCE SPOOL RETIRED | $detail")
                            receiptSink(EvidenceSource.OBSERVED, "NATIVE_EVIDENCE_SPOOL_RETIRED", policy.packageName ?: "whole-device", detail)
                            // Continuing straight away reopens the active spool without waiting
                            // for the next sleep.
                            continue
                        }
                        Thread.sleep(100)
                    }
                } catch (_: InterruptedException) {
                    // An interrupt that arrives while stopSignal is still false is swallowed, and
                    // polling resumes.
                    if (stopSignal.get()) break
                }
            }
        } catch (error: Throwable) {
            if (!stopSignal.get()) {
                rawSink("${Instant.now()} FORWARD OBSERVER ERROR | ${error.javaClass.simpleName}: ${error.message}")
                receiptSink(EvidenceSource.OBSERVED, "FORWARD_OBSERVER_ERROR", policy.packageName ?: "whole-device-unattributed", "${error.javaClass.simpleName}: ${error.message}")
            }
        } finally {
            runCatching { reader?.close() }
        }
    }

    // Streams the file in 64 KiB reads and returns lowercase hex. Each byte formats as exactly two
    // digits, so the result is always 64 characters.
    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(this), 8192).use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    // Both guards are repeated here so that the rotation can never overwrite an existing drain
    // file, and never rotates a spool below the 1,048,576-byte cap.
    private fun rotateNativeEventFile(rotatedBytes: Long): Boolean {
        if (drainFile.exists()) return false
        if (rotatedBytes < NativeEvidenceSpoolStatsStore.ACTIVE_FILE_CAP_BYTES) return false
        // The rename moves the active spool to the drain name. The tail thread's open reader
        // continues on the renamed file while the native side is expected to write to a new active
        // file.
        val rotated = runCatching { eventFile.renameTo(drainFile) }.getOrDefault(false)
        if (!rotated) return false
        // If a fresh active spool cannot be created, the rename is undone and the observer keeps
        // draining nothing. The next end-of-file poll will then try to rotate again.
        val activeReady = runCatching {
            if (!eventFile.exists()) eventFile.createNewFile()
            eventFile.exists()
        }.getOrDefault(false)
        if (!activeReady) {
            runCatching { drainFile.renameTo(eventFile) }
            return false
        }
        NativeEvidenceSpoolStatsStore.recordRotation(service, rotatedBytes)
        val detail = "rotatedBytes=$rotatedBytes; activeCapBytes=${NativeEvidenceSpoolStatsStore.ACTIVE_FILE_CAP_BYTES}; " +
            "maxSimultaneousFiles=${NativeEvidenceSpoolStatsStore.MAX_SIMULTANEOUS_LOCAL_FILES}; forwardingMutation=NONE"
        rawSink("${Instant.now()} NATIVE EVIDENCE SPOOL ROTATED | $detail")
        receiptSink(
            EvidenceSource.OBSERVED,
            "NATIVE_EVIDENCE_SPOOL_ROTATED",
            policy.packageName ?: "whole-device",
            detail
        )
        return true
    }

    // Every line is counted, then split on '|'. The first field selects the handler, and each
    // handler rejects lines whose field count is not the one it expects.
    private fun handleNativeEvent(line: String) {
        PerformanceStats.recordNativeLine()
        val parts = line.split('|')
        when (parts.firstOrNull()) {
            "SESSION" -> handleSession(parts)
            "OUTBOUND" -> handleOutbound(parts)
            "REMOTE" -> handleRemote(parts)
            "DESTHOLD", "DESTRESULT", "OWNER_RESULT" -> handleExactDestination(parts)
            "DNSANSWER" -> handleDnsAnswer(parts)
            "DNS" -> handleDns(parts)
            "TLSSNI" -> handleTlsSni(parts)
            "TLSECH" -> handleTlsEch(parts)
            "HTTPHOST" -> handleHttpHost(parts)
            else -> rawSink("${Instant.now()} FORWARD OBSERVER UNKNOWN EVENT | $line")
        }
    }

    // Native destination-control events; only those matching the active control
    // target (and, outside whole-device mode, the selected package) are reported.
    private fun handleExactDestination(parts: List<String>) {
        // Expected fields are: tag, timestamp, protocol, local address, local port, destination,
        // remote port, result. A line with any other count, or with a non-numeric timestamp or
        // port, is dropped.
        if (parts.size != 8) return
        val timestampMs = parts[1].toLongOrNull() ?: return
        val protocol = parts[2]
        val localAddress = parts[3]
        val localPort = parts[4].toIntOrNull() ?: return
        val destination = parts[5]
        val remotePort = parts[6].toIntOrNull() ?: return
        val result = parts[7]
        // Without an active destination-control snapshot nothing is reported. In selected-app
        // mode, the snapshot's package must also equal the policy package.
        val active = DestinationControlStore.snapshot(service) ?: return
        val selectedAppMode = policy.mode != GatekeeperMode.WHOLE_DEVICE_FORWARD
        if (selectedAppMode && active.packageName != policy.packageName) return
        // Only an exact match on protocol, IPv4 address and port against the active target passes.
        // Other destinations produce no evidence here at all.
        if (protocol != active.protocol || destination != active.ipv4 || remotePort != active.port) {
            return
        }
        val localEndpoint = "$protocol,$localAddress,$localPort,$destination,$remotePort"
        val appSelectionFact = if (selectedAppMode) {
            "ONE_SELECTED_APP"
        } else {
            "WHOLE_DEVICE_IPV4"
        }
        val detail = "schema=gatekeeper-exact-destination-v1; protocol=$protocol; " +
            "destination=${active.endpoint}; flowKey=$localEndpoint; nativeTimestamp=$timestampMs; result=$result; " +
            "controlTargetPackage=${active.packageName}; " +
            "ownerUid=UNKNOWN_UNLESS_SEPARATELY_PROVEN; payloadMeaning=UNKNOWN; " +
            "observedVpnScope=$appSelectionFact"
        rawSink("${Instant.now()} EXACT DESTINATION ${parts[0]} | evidence=OBSERVED | $detail")
        // DESTHOLD maps to DESTINATION_HOLD and OWNER_RESULT maps to DESTINATION_OWNER_RESULT.
        // DESTRESULT, the remaining tag routed here, maps to DESTINATION_RESULT.
        val category = when (parts[0]) {
            "DESTHOLD" -> "DESTINATION_HOLD"
            "OWNER_RESULT" -> "DESTINATION_OWNER_RESULT"
            else -> "DESTINATION_RESULT"
        }
        receiptSink(EvidenceSource.OBSERVED, category, active.packageName, detail)
    }

    // Handles a new forwarded session with seven fields. A missing timestamp falls back to the
    // current time and a bad source port becomes -1, but a destination port that is missing or
    // negative drops the line.
    private fun handleSession(parts: List<String>) {
        if (parts.size != 7) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val protocolName = parts[2].uppercase()
        val sourceAddress = parts[3]
        val sourcePort = parts[4].toIntOrNull() ?: -1
        val destinationAddress = parts[5]
        val destinationPort = parts[6].toIntOrNull() ?: return
        if (destinationPort < 0) return

        // Any protocol name other than UDP is treated as TCP when choosing the service label.
        val protocol = if (protocolName == "UDP") TransportProtocol.UDP else TransportProtocol.TCP
        val appIdentifier = policy.packageName ?: "whole-device"
        val appLabel = policy.appLabel ?: appIdentifier
        val destinationEndpoint = NetworkIntelligence.formatEndpoint(destinationAddress, destinationPort)
        val flowKey = FlowEvidenceKey.compose(
            protocolName, sourceAddress, sourcePort,
            destinationAddress, destinationPort
        )
        // The DNS lookup uses the session's own timestamp. For an answer observed at 1,000,000 ms
        // with a TTL of 300 s, sessions up to 1,300,000 ms receive its domain as INFERRED
        // identity.
        val correlatedDns = findActiveDnsBinding(destinationAddress, timestampMs)
        val attribution = resolveFlowAttribution(
            protocolName, sourceAddress, sourcePort,
            destinationAddress, destinationPort, timestampMs
        )
        val appVisibility = attribution.visibility
        val ownerUid = attribution.owner

        val flow = FlowEvent(
            firstSeen = timestampMs,
            lastSeen = timestampMs,
            appLabel = appLabel,
            packageNames = appIdentifier,
            uid = targetUid,
            protocol = protocolName,
            localAddress = sourceAddress,
            localPort = sourcePort,
            remoteAddress = destinationAddress,
            remotePort = destinationPort,
            destinationScope = NetworkIntelligence.destinationScope(destinationAddress),
            serviceLabel = NetworkIntelligence.serviceLabel(protocol, destinationPort),
            dnsQuestion = null,
            identityDomain = correlatedDns?.domain,
            identitySource = correlatedDns?.let { "INFERRED" },
            appVisibility = appVisibility.state,
            visibilitySource = appVisibility.source,
            ownerUid = ownerUid.ownerUid,
            ownerPackages = ownerUid.ownerPackages,
            ownerUidSource = ownerUid.source,
            attributionStatus = ownerUid.status,
            backgroundSemantics = if (appVisibility.state == "BACKGROUND") "BACKGROUND_INITIATED" else "NONE",
            action = "FORWARD_ATTEMPT"
        )
        // Every SESSION line is recorded in the capture store. Only the receipts further down are
        // deduplicated per flow key.
        CaptureStore.recordEvent(service, flow)
        // Baseline learning runs only when a DNS binding supplied a domain. A session without one
        // adds nothing to behavior history.
        correlatedDns?.let {
            recordBehaviorIdentity(
                ownerUid, it.domain, "INFERRED", timestampMs,
                appVisibility, destinationEndpoint
            )
        }

        // Destination, owner and background-start receipts are emitted once per flow key, until
        // the 1500-key cap empties the set.
        val firstForFlow = synchronized(seenDestinationReceipts) {
            if (seenDestinationReceipts.size > 1500) seenDestinationReceipts.clear()
            seenDestinationReceipts.add(flowKey)
        }
        if (firstForFlow) {
            recordConnectionOwnerEvidence(protocolName, destinationEndpoint, flowKey, ownerUid)
            if (appVisibility.state == "BACKGROUND") {
                SessionEvidenceStatsStore.recordBackgroundDestinationStart(service)
                val identity = correlatedDns?.domain ?: "UNKNOWN"
                val identityEvidence = correlatedDns?.let { "INFERRED" } ?: "UNKNOWN"
                val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
                val detail = "flowKey=$flowKey; protocol=$protocolName; local=$localEndpoint; " +
                    "destination=$destinationEndpoint; appState=BACKGROUND; appStateSource=${appVisibility.source}; " +
                    "relation=BACKGROUND_INITIATED; domain=$identity; identityEvidence=$identityEvidence; " +
                    "policyUid=$targetUid; ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; ownerStatus=${ownerUid.status}"
                rawSink("${Instant.now()} BACKGROUND CONNECTION STARTED | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | $detail")
                receiptSink(EvidenceSource.OBSERVED, "BACKGROUND_CONNECTION_STARTED", appIdentifier, detail)
            }
            val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
            rawSink(
                "${Instant.now()} OBSERVED forward-attempt | evidence=OBSERVED | app=$appLabel | " +
                    "package=$appIdentifier | $protocolName | $localEndpoint -> $destinationEndpoint | " +
                    "action=FORWARD_ATTEMPT | policyUid=$targetUid | ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"} | ownerStatus=${ownerUid.status}"
            )
            receiptSink(
                EvidenceSource.OBSERVED,
                "FORWARD_DESTINATION",
                appIdentifier,
                "flowKey=$flowKey; protocol=$protocolName; local=$localEndpoint; destination=$destinationEndpoint; " +
                    "dns=UNKNOWN; action=FORWARD_ATTEMPT; policyUid=$targetUid; " +
                    "ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; ownerStatus=${ownerUid.status}; ownerSource=${ownerUid.source}"
            )
        }
        // The correlation key includes the binding's observation time. A fresh DNS answer for the
        // same domain and flow therefore produces a new correlation receipt.
        correlatedDns?.let { binding ->
            val correlationKey = "$flowKey|${binding.domain}|${binding.observedAtMs}"
            val firstCorrelation = synchronized(seenCorrelationReceipts) {
                if (seenCorrelationReceipts.size > 1500) seenCorrelationReceipts.clear()
                seenCorrelationReceipts.add(correlationKey)
            }
            if (firstCorrelation) {
                rawSink(
                    "${Instant.now()} DESTINATION DOMAIN CORRELATION | evidence=INFERRED | destination=$destinationEndpoint | domain=${binding.domain} | basis=OBSERVED_DNS_RESPONSE | " +
                        "ttlSeconds=${binding.ttlSeconds} | dnsObservedAt=${binding.observedAtMs} | expiresAt=${binding.expiresAtMs}"
                )
                receiptSink(
                    EvidenceSource.INFERRED,
                    "DESTINATION_DOMAIN_CORRELATION",
                    appIdentifier,
                    "flowKey=$flowKey; protocol=$protocolName; local=${NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)}; destination=$destinationEndpoint; " +
                        "domain=${binding.domain}; basis=OBSERVED_DNS_RESPONSE; ttlSeconds=${binding.ttlSeconds}; " +
                        "dnsObservedAt=${binding.observedAtMs}; expiresAt=${binding.expiresAtMs}; action=FORWARD_ATTEMPT"
                )
            }
        }
    }

    // Handles a completed native write with eight fields. The byte count is clamped at 0 and must
    // then be positive, so a zero or negative count drops the line, as does a missing port.
    private fun handleOutbound(parts: List<String>) {
        if (parts.size != 8) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val protocolName = parts[2].uppercase()
        val sourceAddress = parts[3]
        val sourcePort = parts[4].toIntOrNull() ?: -1
        val destinationAddress = parts[5]
        val destinationPort = parts[6].toIntOrNull() ?: -1
        val bytes = parts[7].toLongOrNull()?.coerceAtLeast(0L) ?: return
        if (destinationPort < 0 || bytes <= 0L) return

        val appIdentifier = policy.packageName ?: "whole-device"
        val appLabel = policy.appLabel ?: appIdentifier
        val destination = NetworkIntelligence.formatEndpoint(destinationAddress, destinationPort)
        val flowKey = FlowEvidenceKey.compose(
            protocolName, sourceAddress, sourcePort,
            destinationAddress, destinationPort
        )
        // Port-53 writes go to the DNS transport sink inside runCatching, so a throwing sink
        // cannot stop owner attribution or receipts for this line.
        if (destinationPort == 53) {
            runCatching {
                dnsTransportSink(ForwardDnsTransportEvent(
                    ForwardDnsTransportDirection.OUTBOUND_WRITE,
                    timestampMs,
                    protocolName,
                    flowKey,
                    destinationAddress,
                    destinationPort
                ))
            }
        }
        val attribution = resolveFlowAttribution(
            protocolName, sourceAddress, sourcePort,
            destinationAddress, destinationPort, timestampMs
        )
        val appVisibility = attribution.visibility
        val observedOwner = attribution.owner
        // The capture store returns its stored flow, if it has one. That flow's owner status and
        // UID take precedence over this single lookup in the receipt, as the strongest known
        // owner.
        val annotatedFlow = CaptureStore.annotateOutboundEvidence(
            context = service,
            packageNames = appIdentifier,
            protocol = protocolName,
            localAddress = sourceAddress,
            localPort = sourcePort,
            remoteAddress = destinationAddress,
            remotePort = destinationPort,
            observedAt = timestampMs,
            appVisibility = appVisibility.state,
            visibilitySource = appVisibility.source,
            ownerUid = observedOwner.ownerUid,
            ownerPackages = observedOwner.ownerPackages,
            ownerUidSource = observedOwner.source,
            attributionStatus = observedOwner.status,
            bytesObserved = bytes
        )
        val effectiveOwnerStatus = annotatedFlow?.attributionStatus ?: observedOwner.status
        val effectiveOwnerUid = annotatedFlow?.ownerUid
        // A conflict is reported only when the stored flow says CONFLICT and both UIDs are known
        // and differ.
        if (annotatedFlow?.attributionStatus == "CONFLICT" &&
            effectiveOwnerUid != null && observedOwner.ownerUid != null &&
            effectiveOwnerUid != observedOwner.ownerUid
        ) {
            recordOwnerUidConflictEvidence(flowKey, destination, effectiveOwnerUid, observedOwner.ownerUid, observedOwner.ownerPackages)
        }
        // The stored flow's visibility is preferred, with this line's timestamp. Without a stored
        // flow, the visibility from this lookup is used.
        val flowVisibility = annotatedFlow?.let {
            AppVisibilitySnapshot(it.appVisibility, it.visibilitySource, timestampMs)
        } ?: appVisibility
        val firstForFlow = synchronized(seenOutboundReceipts) {
            if (seenOutboundReceipts.size > 1500) seenOutboundReceipts.clear()
            seenOutboundReceipts.add(flowKey)
        }
        // Everything below runs only for the first write seen on each flow key. Later writes still
        // annotate the capture store above.
        if (!firstForFlow) return
        SessionEvidenceStatsStore.recordOutboundFlow(service)
        recordConnectionOwnerEvidence(protocolName, destination, flowKey, observedOwner)

        val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
        val detail = "flowKey=$flowKey; protocol=$protocolName; local=$localEndpoint; " +
            "destination=$destination; bytesObserved=$bytes; appState=${flowVisibility.state}; " +
            "appStateSource=${flowVisibility.source}; policyUid=$targetUid; " +
            "writeLookupOwnerUid=${observedOwner.ownerUid ?: "UNKNOWN"}; writeLookupOwnerStatus=${observedOwner.status}; " +
            "strongestFlowOwnerUid=${effectiveOwnerUid ?: "UNKNOWN"}; strongestFlowOwnerStatus=$effectiveOwnerStatus; " +
            "proof=native-forwarder-write-completed; remoteReceipt=NOT_PROVEN; payloadMeaning=UNKNOWN"
        rawSink("${Instant.now()} OUTBOUND WRITE | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | $detail")
        receiptSink(EvidenceSource.OBSERVED, "OUTBOUND_WRITE", appIdentifier, detail)
        // The background write receipt has its own seen-set. It is still reached only on the first
        // write per flow, because of the return above.
        if (flowVisibility.state == "BACKGROUND") {
            val firstBackground = synchronized(seenBackgroundOutboundReceipts) {
                if (seenBackgroundOutboundReceipts.size > 1500) seenBackgroundOutboundReceipts.clear()
                seenBackgroundOutboundReceipts.add(flowKey)
            }
            if (firstBackground) {
                SessionEvidenceStatsStore.recordBackgroundOutboundFlow(service)
                val backgroundDetail = "$detail; relation=OUTBOUND_WRITE_WHILE_BACKGROUND"
                rawSink("${Instant.now()} BACKGROUND OUTBOUND WRITE | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | $backgroundDetail")
                receiptSink(EvidenceSource.OBSERVED, "BACKGROUND_OUTBOUND_WRITE", appIdentifier, backgroundDetail)
            }
        }
    }

    // Handles remote-to-device bytes, with the same field layout and validation as OUTBOUND. Here
    // the capture store is annotated with the REMOTE_RESPONSE action.
    private fun handleRemote(parts: List<String>) {
        if (parts.size != 8) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val protocolName = parts[2].uppercase()
        val sourceAddress = parts[3]
        val sourcePort = parts[4].toIntOrNull() ?: -1
        val destinationAddress = parts[5]
        val destinationPort = parts[6].toIntOrNull() ?: -1
        val bytes = parts[7].toLongOrNull()?.coerceAtLeast(0L) ?: return
        if (destinationPort < 0 || bytes <= 0L) return

        val appIdentifier = policy.packageName ?: "whole-device"
        val appLabel = policy.appLabel ?: appIdentifier
        val destination = NetworkIntelligence.formatEndpoint(destinationAddress, destinationPort)
        val flowKey = FlowEvidenceKey.compose(
            protocolName, sourceAddress, sourcePort,
            destinationAddress, destinationPort
        )
        if (destinationPort == 53) {
            runCatching {
                dnsTransportSink(ForwardDnsTransportEvent(
                    ForwardDnsTransportDirection.REMOTE_RESPONSE,
                    timestampMs,
                    protocolName,
                    flowKey,
                    destinationAddress,
                    destinationPort
                ))
            }
        }

        val attribution = resolveFlowAttribution(
            protocolName, sourceAddress, sourcePort,
            destinationAddress, destinationPort, timestampMs
        )
        val appVisibility = attribution.visibility
        val observedOwner = attribution.owner
        val annotatedFlow = CaptureStore.annotateDestinationAction(
            context = service,
            packageNames = appIdentifier,
            protocol = protocolName,
            localAddress = sourceAddress,
            localPort = sourcePort,
            remoteAddress = destinationAddress,
            remotePort = destinationPort,
            action = "REMOTE_RESPONSE",
            observedAt = timestampMs,
            remoteBytesObserved = bytes,
            appVisibility = appVisibility.state,
            visibilitySource = appVisibility.source,
            ownerUid = observedOwner.ownerUid,
            ownerPackages = observedOwner.ownerPackages,
            ownerUidSource = observedOwner.source,
            attributionStatus = observedOwner.status
        )
        val effectiveOwnerStatus = annotatedFlow?.attributionStatus ?: observedOwner.status
        val effectiveOwnerUid = annotatedFlow?.ownerUid
        if (annotatedFlow?.attributionStatus == "CONFLICT" &&
            effectiveOwnerUid != null && observedOwner.ownerUid != null &&
            effectiveOwnerUid != observedOwner.ownerUid
        ) {
            recordOwnerUidConflictEvidence(flowKey, destination, effectiveOwnerUid, observedOwner.ownerUid, observedOwner.ownerPackages)
        }
        val flowVisibility = annotatedFlow?.let { AppVisibilitySnapshot(it.appVisibility, it.visibilitySource, timestampMs) }
            ?: appVisibility
        // When the store supplies no relation, the response is labelled as arriving on a flow with
        // no prior write proof.
        val remoteRelation = annotatedFlow?.remoteRelation
            ?: "REMOTE_ON_FORWARDED_FLOW_NO_PRIOR_OUTBOUND_WRITE_PROOF"

        // The background response check comes before the per-flow dedup. A background receipt can
        // therefore appear for a flow whose general REMOTE_RESPONSE receipt was already emitted.
        if (flowVisibility.state == "BACKGROUND") {
            val firstBackground = synchronized(seenBackgroundResponseReceipts) {
                if (seenBackgroundResponseReceipts.size > 1500) seenBackgroundResponseReceipts.clear()
                seenBackgroundResponseReceipts.add(flowKey)
            }
            if (firstBackground) {
                SessionEvidenceStatsStore.recordBackgroundRemoteResponse(service)
                val identity = annotatedFlow?.identityDomain ?: "UNKNOWN"
                val identitySource = annotatedFlow?.identitySource ?: "UNKNOWN"
                // Identity and background relation come only from the stored flow. Without one,
                // they read UNKNOWN and BACKGROUND_CONTINUATION_RESPONSE.
                val backgroundRelation = annotatedFlow?.backgroundSemantics ?: "BACKGROUND_CONTINUATION_RESPONSE"
                val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
                val detail = "flowKey=$flowKey; protocol=$protocolName; local=$localEndpoint; " +
                    "destination=$destination; bytesObserved=$bytes; appState=BACKGROUND; " +
                    "appStateSource=${flowVisibility.source}; relation=$backgroundRelation; " +
                    "domain=$identity; identityEvidence=$identitySource; policyUid=$targetUid; " +
                    "responseLookupOwnerUid=${observedOwner.ownerUid ?: "UNKNOWN"}; " +
                    "responseLookupOwnerStatus=${observedOwner.status}; " +
                    "strongestFlowOwnerUid=${effectiveOwnerUid ?: "UNKNOWN"}; " +
                    "strongestFlowOwnerStatus=$effectiveOwnerStatus; " +
                    "proof=remote-to-device-bytes-plus-android-usage-state"
                rawSink("${Instant.now()} BACKGROUND NETWORK RESPONSE | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | $detail")
                receiptSink(EvidenceSource.OBSERVED, "BACKGROUND_NETWORK_RESPONSE", appIdentifier, detail)
            }
        }

        val firstForFlow = synchronized(seenRemoteResponseReceipts) {
            if (seenRemoteResponseReceipts.size > 1500) seenRemoteResponseReceipts.clear()
            seenRemoteResponseReceipts.add(flowKey)
        }
        if (!firstForFlow) return
        recordConnectionOwnerEvidence(protocolName, destination, flowKey, observedOwner)
        val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
        rawSink(
            "${Instant.now()} VERIFIED remote-response | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | " +
                "flowKey=$flowKey | $protocolName | $localEndpoint <- $destination | bytesObserved=$bytes | " +
                "appState=${flowVisibility.state} | appStateSource=${flowVisibility.source} | " +
                "policyUid=$targetUid | responseLookupOwnerUid=${observedOwner.ownerUid ?: "UNKNOWN"} | " +
                "responseLookupOwnerStatus=${observedOwner.status} | " +
                "strongestFlowOwnerUid=${effectiveOwnerUid ?: "UNKNOWN"} | strongestFlowOwnerStatus=$effectiveOwnerStatus"
        )
        receiptSink(
            EvidenceSource.OBSERVED,
            "REMOTE_RESPONSE",
            appIdentifier,
            "flowKey=$flowKey; protocol=$protocolName; local=$localEndpoint; destination=$destination; " +
                "bytesObserved=$bytes; appState=${flowVisibility.state}; " +
                "appStateSource=${flowVisibility.source}; policyUid=$targetUid; " +
                "responseLookupOwnerUid=${observedOwner.ownerUid ?: "UNKNOWN"}; " +
                "responseLookupOwnerStatus=${observedOwner.status}; " +
                "strongestFlowOwnerUid=${effectiveOwnerUid ?: "UNKNOWN"}; " +
                "strongestFlowOwnerStatus=$effectiveOwnerStatus; " +
                "remoteRelation=$remoteRelation; proof=remote-to-device-bytes"
        )
    }

    // Handles a DNS question with five fields: tag, timestamp, hostname, resolver address and
    // resolver port. A blank hostname drops the line, and a bad port defaults to 53.
    private fun handleDns(parts: List<String>) {
        if (parts.size != 5) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val hostname = parts[2].trim().takeIf { it.isNotBlank() } ?: return
        val dnsAddress = parts[3]
        val dnsPort = parts[4].toIntOrNull() ?: 53
        val appIdentifier = policy.packageName ?: "whole-device"
        val appLabel = policy.appLabel ?: appIdentifier
        val resolver = NetworkIntelligence.formatEndpoint(dnsAddress, dnsPort)
        // Visibility is looked up for the policy package, or for the literal whole-device
        // identifier. No connection owner is resolved for DNS questions.
        val visibility = AppVisibilityProbe.currentState(service, appIdentifier, timestampMs)

        CaptureStore.recordEvent(
            service,
            FlowEvent(
                firstSeen = timestampMs,
                lastSeen = timestampMs,
                appLabel = appLabel,
                packageNames = appIdentifier,
                uid = targetUid,
                protocol = "UDP",
                localAddress = "VPN",
                localPort = -1,
                remoteAddress = dnsAddress,
                remotePort = dnsPort,
                destinationScope = NetworkIntelligence.destinationScope(dnsAddress),
                serviceLabel = "DNS",
                dnsQuestion = hostname,
                appVisibility = visibility.state,
                visibilitySource = visibility.source,
                action = "FORWARD_ATTEMPT"
            )
        )

        // Deduplication is by hostname alone. The same name asked of a different resolver is not
        // reported again until the set is emptied.
        val firstForFlow = synchronized(seenDnsReceipts) {
            if (seenDnsReceipts.size > 1500) seenDnsReceipts.clear()
            seenDnsReceipts.add(hostname)
        }
        if (!firstForFlow) return
        rawSink("${Instant.now()} VERIFIED dns-question | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | dns=$hostname | resolver=$resolver | action=FORWARD_ATTEMPT")
        receiptSink(EvidenceSource.OBSERVED, "DNS_QUERY", appIdentifier, "question=$hostname; resolver=$resolver; action=FORWARD_ATTEMPT")
    }

    // Handles a DNS answer with seven fields. A blank domain or address, or a non-numeric TTL,
    // drops the line. A negative TTL is clamped to 0, which makes the binding expire at its own
    // timestamp.
    private fun handleDnsAnswer(parts: List<String>) {
        if (parts.size != 7) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val domain = parts[2].trim().takeIf { it.isNotBlank() } ?: return
        val address = parts[3].trim().takeIf { it.isNotBlank() } ?: return
        val ttlSeconds = parts[4].toLongOrNull()?.coerceAtLeast(0L) ?: return
        val resolverAddress = parts[5]
        val resolverPort = parts[6].toIntOrNull() ?: 53
        val expiresAt = timestampMs + ttlSeconds * 1000L
        val resolver = NetworkIntelligence.formatEndpoint(resolverAddress, resolverPort)
        val appIdentifier = policy.packageName ?: "whole-device"

        // Expired bindings are pruned first. An earlier binding of the same domain to this address
        // is replaced, the newest is appended, and the oldest are dropped until at most 12 remain
        // for the address.
        synchronized(dnsBindings) {
            pruneExpiredDnsBindings(timestampMs)
            val bindings = dnsBindings.getOrPut(address) { mutableListOf() }
            bindings.removeAll { it.domain == domain }
            bindings.add(
                DnsBinding(domain, address, timestampMs, ttlSeconds, expiresAt, resolver)
            )
            while (bindings.size > 12) bindings.removeAt(0)
            // getOrPut keeps the original insertion position for an address that already exists.
            // The address evicted here is therefore the one first inserted, not the least recently
            // answered.
            while (dnsBindings.size > 1024) {
                val oldestKey = dnsBindings.entries.firstOrNull()?.key ?: break
                dnsBindings.remove(oldestKey)
            }
        }

        // The receipt key includes the TTL and resolver, so the same domain and address reported
        // with a different TTL counts as a new answer.
        val answerReceipt = "$domain|$address|$ttlSeconds|$resolver"
        val firstForAnswer = synchronized(seenDnsAnswerReceipts) {
            if (seenDnsAnswerReceipts.size > 2000) seenDnsAnswerReceipts.clear()
            seenDnsAnswerReceipts.add(answerReceipt)
        }
        if (firstForAnswer) {
            val appLabel = policy.appLabel ?: appIdentifier
            rawSink(
                "${Instant.now()} VERIFIED dns-answer | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | " +
                    "domain=$domain | address=$address | ttlSeconds=$ttlSeconds | resolver=$resolver"
            )
            receiptSink(
                EvidenceSource.OBSERVED,
                "DNS_RESPONSE_BINDING",
                appIdentifier,
                "domain=$domain; address=$address; ttlSeconds=$ttlSeconds; resolver=$resolver; " +
                    "observedAt=$timestampMs; expiresAt=$expiresAt"
            )
        }
    }

    // Handles a TLS ClientHello server name with seven fields, always on TCP. Store annotation and
    // baseline learning run for every line, and only the receipt is deduplicated per flow and
    // name.
    private fun handleTlsSni(parts: List<String>) {
        if (parts.size != 7) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val serverName = parts[2].trim().takeIf { it.isNotBlank() } ?: return
        val sourceAddress = parts[3]
        val sourcePort = parts[4].toIntOrNull() ?: return
        val destinationAddress = parts[5]
        val destinationPort = parts[6].toIntOrNull() ?: return
        val appIdentifier = policy.packageName ?: "whole-device"
        val destination = NetworkIntelligence.formatEndpoint(destinationAddress, destinationPort)
        val flowKey = FlowEvidenceKey.compose(
            "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort
        )
        val attribution = resolveFlowAttribution(
            "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort, timestampMs
        )
        val appVisibility = attribution.visibility
        val ownerUid = attribution.owner
        CaptureStore.annotateDestinationIdentity(
            service, appIdentifier, "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort, serverName, "OBSERVED_TLS_SNI"
        )
        recordBehaviorIdentity(
            ownerUid, serverName, "OBSERVED_TLS_SNI", timestampMs,
            appVisibility, destination
        )
        val receipt = "$flowKey|$serverName"
        val firstForIdentity = synchronized(seenTlsSniReceipts) {
            if (seenTlsSniReceipts.size > 2000) seenTlsSniReceipts.clear()
            seenTlsSniReceipts.add(receipt)
        }
        if (!firstForIdentity) return
        val appLabel = policy.appLabel ?: appIdentifier
        val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
        rawSink(
            "${Instant.now()} VERIFIED tls-sni | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | " +
                "flowKey=$flowKey | serverName=$serverName | local=$localEndpoint | destination=$destination | " +
                "observedAt=$timestampMs | applicationPayloadDecrypted=false"
        )
        receiptSink(
            EvidenceSource.OBSERVED,
            "TLS_SERVER_NAME",
            appIdentifier,
            "flowKey=$flowKey; serverName=$serverName; local=$localEndpoint; destination=$destination; " +
                "source=plaintext_client_hello_sni; applicationPayloadDecrypted=false"
        )
    }

    private fun handleTlsEch(parts: List<String>) {
        if (parts.size != 7) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val outerServerName = parts[2].trim().takeIf { it.isNotBlank() && it != "<none>" }
        val sourceAddress = parts[3]
        val sourcePort = parts[4].toIntOrNull() ?: return
        val destinationAddress = parts[5]
        val destinationPort = parts[6].toIntOrNull() ?: return
        val appIdentifier = policy.packageName ?: "whole-device"
        val destination = NetworkIntelligence.formatEndpoint(destinationAddress, destinationPort)
        val flowKey = FlowEvidenceKey.compose(
            "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort
        )
        val outer = outerServerName ?: "UNKNOWN"
        val receipt = "$flowKey|$outer"
        val firstForEch = synchronized(seenTlsEchReceipts) {
            if (seenTlsEchReceipts.size > 1000) seenTlsEchReceipts.clear()
            seenTlsEchReceipts.add(receipt)
        }
        if (!firstForEch) return

        val appLabel = policy.appLabel ?: appIdentifier
        val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
        rawSink(
            "${Instant.now()} VERIFIED tls-ech | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | " +
                "flowKey=$flowKey | local=$localEndpoint | destination=$destination | " +
                "outerServerName=$outer | actualServerName=UNKNOWN | observedAt=$timestampMs"
        )
        receiptSink(
            EvidenceSource.OBSERVED,
            "TLS_ECH_PRESENT",
            appIdentifier,
            "flowKey=$flowKey; local=$localEndpoint; destination=$destination; " +
                "outerServerName=$outer; actualServerName=UNKNOWN; reason=encrypted_client_hello; " +
                "applicationPayloadDecrypted=false"
        )
    }

    // The host header value is kept as sent, including any port. "example.com:8080" and
    // "example.com" are therefore different baseline domains and different receipt keys.
    private fun handleHttpHost(parts: List<String>) {
        if (parts.size != 7) return
        val timestampMs = parts[1].toLongOrNull() ?: System.currentTimeMillis()
        val hostWithOptionalPort = parts[2].trim().takeIf { it.isNotBlank() } ?: return
        val sourceAddress = parts[3]
        val sourcePort = parts[4].toIntOrNull() ?: return
        val destinationAddress = parts[5]
        val destinationPort = parts[6].toIntOrNull() ?: return
        val appIdentifier = policy.packageName ?: "whole-device"
        val destination = NetworkIntelligence.formatEndpoint(destinationAddress, destinationPort)
        val attribution = resolveFlowAttribution(
            "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort, timestampMs
        )
        val appVisibility = attribution.visibility
        val ownerUid = attribution.owner
        val flowKey = FlowEvidenceKey.compose(
            "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort
        )
        CaptureStore.annotateDestinationIdentity(
            service, appIdentifier, "TCP", sourceAddress, sourcePort,
            destinationAddress, destinationPort, hostWithOptionalPort, "OBSERVED_HTTP_HOST"
        )
        recordBehaviorIdentity(
            ownerUid, hostWithOptionalPort, "OBSERVED_HTTP_HOST", timestampMs,
            appVisibility, destination
        )
        val receipt = "$flowKey|$hostWithOptionalPort"
        val firstForHost = synchronized(seenHttpHostReceipts) {
            if (seenHttpHostReceipts.size > 1000) seenHttpHostReceipts.clear()
            seenHttpHostReceipts.add(receipt)
        }
        if (!firstForHost) return

        val appLabel = policy.appLabel ?: appIdentifier
        val localEndpoint = NetworkIntelligence.formatEndpoint(sourceAddress, sourcePort)
        rawSink(
            "${Instant.now()} VERIFIED http-host | evidence=OBSERVED | app=$appLabel | package=$appIdentifier | " +
                "flowKey=$flowKey | host=$hostWithOptionalPort | local=$localEndpoint | " +
                "destination=$destination | observedAt=$timestampMs | plaintextHttp=true"
        )
        receiptSink(
            EvidenceSource.OBSERVED,
            "HTTP_HOST",
            appIdentifier,
            "flowKey=$flowKey; host=$hostWithOptionalPort; local=$localEndpoint; destination=$destination; " +
                "source=plaintext_http_host_header; plaintextHttp=true"
        )
    }

    // Probes the connection owner for the exact 5-tuple, passing targetUid for comparison.
    // Visibility is then derived from the owner's packages instead of from the policy package.
    private fun resolveFlowAttribution(
        protocol: String,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
        observedAt: Long
    ): FlowAttribution {
        val owner = ConnectionOwnerProbe.inspect(
            service, protocol, sourceAddress, sourcePort,
            destinationAddress, destinationPort, targetUid
        )
        return FlowAttribution(owner, visibilityForOwner(owner, observedAt))
    }

    // Foreground or background state is probed only when exactly one package owns the UID. No
    // packages, or several packages sharing a UID, yield UNKNOWN with a reason as the source.
    private fun visibilityForOwner(owner: ConnectionOwnerSnapshot, observedAt: Long): AppVisibilitySnapshot {
        val packages = ownerPackages(owner)
        return when {
            packages.isEmpty() -> AppVisibilitySnapshot(
                "UNKNOWN",
                "OWNER_PACKAGE_UNKNOWN",
                observedAt
            )
            packages.size == 1 -> AppVisibilityProbe.currentState(service, packages.first(), observedAt)
            else -> AppVisibilitySnapshot(
                "UNKNOWN",
                "SHARED_UID_PACKAGE_IDENTITY_AMBIGUOUS",
                observedAt
            )
        }
    }

    // Feeds one identity observation into the persistent baseline and emits receipts for each
    // novelty flag it returns. All outcomes are observe-only, and nothing here changes forwarding.
    private fun recordBehaviorIdentity(
        ownerUid: ConnectionOwnerSnapshot,
        domain: String,
        identityEvidence: String,
        observedAt: Long,
        appVisibility: AppVisibilitySnapshot,
        destination: String
    ) {
        val subject = baselineSubjectForOwner(ownerUid)
        // Without a subject key, which happens with no policy package, no owner package and no
        // owner UID, nothing is learned or reported.
        val subjectKey = subject.key ?: return
        val uniqueOwner = subject.type == "UNIQUE_PACKAGE" || subject.type == "FOCUSED_POLICY_PACKAGE"
        val baseline = BehaviorBaselineStore.observe(
            service, subjectKey, domain, identityEvidence,
            appVisibility, observedAt
        )

        // The first matching branch wins. For example, a unique owner seeing a domain for the
        // first time while in BACKGROUND is classed NEW_BACKGROUND_REVIEW_CANDIDATE, while the
        // same case with a shared UID is classed AMBIGUOUS_OWNER_NOVELTY_OBSERVE_ONLY.
        val shadowClass = when {
            !uniqueOwner && baseline.firstEver -> "AMBIGUOUS_OWNER_NOVELTY_OBSERVE_ONLY"
            uniqueOwner && baseline.firstEver && appVisibility.state == "BACKGROUND" -> "NEW_BACKGROUND_REVIEW_CANDIDATE"
            uniqueOwner && baseline.firstEver -> "NEW_FOREGROUND_OR_UNKNOWN_OBSERVATION"
            uniqueOwner && baseline.firstBackgroundObservation -> "KNOWN_PATTERN_FIRST_BACKGROUND_REVIEW_CANDIDATE"
            baseline.isEstablished -> "KNOWN_ESTABLISHED_PATTERN"
            else -> "KNOWN_LEARNING_PATTERN"
        }

        if (baseline.firstEver) {
            BehaviorNoveltyStatsStore.recordNewDestination(service, uniqueOwner)
            if (!uniqueOwner) {
                BehaviorReviewShadowStore.recordAmbiguous(service)
            } else if (appVisibility.state == "BACKGROUND") {
                BehaviorReviewShadowStore.recordNewBackground(service)
            } else {
                BehaviorReviewShadowStore.recordForegroundOrUnknown(service)
            }
            val detail = "domain=${baseline.entry.domain}; destination=$destination; " +
                "identityEvidence=$identityEvidence; appState=${appVisibility.state}; " +
                "appStateSource=${appVisibility.source}; baseline=local_persistent_history; " +
                "baselineSubject=$subjectKey; baselineSubjectType=${subject.type}; " +
                "ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; novelty=NEW_DESTINATION_PATTERN; " +
                "uniqueOwner=$uniqueOwner; shadowClass=$shadowClass; policy=OBSERVE_ONLY"
            rawSink("${Instant.now()} BEHAVIOR NOVEL DESTINATION | evidence=INFERRED | subject=$subjectKey | $detail")
            receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_NOVEL_DESTINATION", subjectKey, detail)
            // Only new destinations first seen in the background, with a unique owner, become
            // review candidates. Whether the ledger kept the entry is reported in a second
            // receipt.
            if (shadowClass == "NEW_BACKGROUND_REVIEW_CANDIDATE") {
                val reason = "NEW_DESTINATION_FIRST_SEEN_WHILE_BACKGROUND"
                val ledgerRetained = BehaviorReviewCandidateStore.record(
                    service, subjectKey, subject.type, ownerUid.ownerUid, baseline.entry.domain,
                    destination, identityEvidence, appVisibility.state, appVisibility.source,
                    reason, observedAt
                )
                val reviewDetail = "domain=${baseline.entry.domain}; destination=$destination; " +
                    "identityEvidence=$identityEvidence; appState=BACKGROUND; " +
                    "appStateSource=${appVisibility.source}; baselineSubject=$subjectKey; " +
                    "baselineSubjectType=${subject.type}; ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; " +
                    "reason=$reason; class=REVIEW_CANDIDATE; ledgerRetained=$ledgerRetained; currentPolicy=OBSERVE_ONLY"
                rawSink("${Instant.now()} BEHAVIOR REVIEW CANDIDATE | evidence=INFERRED | subject=$subjectKey | $reviewDetail")
                receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_REVIEW_CANDIDATE", subjectKey, reviewDetail)
                if (ledgerRetained) {
                    receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_REVIEW_LEDGER_RETAINED", subjectKey, reviewDetail)
                }
            }
        }
        // This flag may be true in the same call as firstEver. The !firstEver check then keeps one
        // observation from producing two review candidates.
        if (baseline.firstBackgroundObservation) {
            BehaviorNoveltyStatsStore.recordFirstBackground(service)
            val detail = "domain=${baseline.entry.domain}; destination=$destination; " +
                "identityEvidence=$identityEvidence; appState=BACKGROUND; " +
                "appStateSource=${appVisibility.source}; baselineSubject=$subjectKey; " +
                "baselineSubjectType=${subject.type}; ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; " +
                "novelty=FIRST_BACKGROUND_USE; uniqueOwner=$uniqueOwner; " +
                "shadowClass=$shadowClass; policy=OBSERVE_ONLY"
            rawSink("${Instant.now()} BEHAVIOR FIRST BACKGROUND USE | evidence=INFERRED | subject=$subjectKey | $detail")
            receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_FIRST_BACKGROUND_USE", subjectKey, detail)
            if (!baseline.firstEver && uniqueOwner) {
                BehaviorReviewShadowStore.recordKnownFirstBackground(service)
                val reason = "KNOWN_DESTINATION_FIRST_OBSERVED_IN_BACKGROUND"
                val ledgerRetained = BehaviorReviewCandidateStore.record(
                    service, subjectKey, subject.type, ownerUid.ownerUid, baseline.entry.domain,
                    destination, identityEvidence, appVisibility.state, appVisibility.source,
                    reason, observedAt
                )
                val reviewDetail = "domain=${baseline.entry.domain}; destination=$destination; " +
                    "identityEvidence=$identityEvidence; appState=BACKGROUND; " +
                    "appStateSource=${appVisibility.source}; baselineSubject=$subjectKey; " +
                    "baselineSubjectType=${subject.type}; ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; " +
                    "reason=$reason; class=REVIEW_CANDIDATE; ledgerRetained=$ledgerRetained; currentPolicy=OBSERVE_ONLY"
                rawSink("${Instant.now()} BEHAVIOR REVIEW CANDIDATE | evidence=INFERRED | subject=$subjectKey | $reviewDetail")
                receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_REVIEW_CANDIDATE", subjectKey, reviewDetail)
                if (ledgerRetained) {
                    receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_REVIEW_LEDGER_RETAINED", subjectKey, reviewDetail)
                }
            }
        }
        // The threshold values in this detail are the store's constants. The observation count and
        // span come from the store's entry, with span computed as lastSeen minus firstSeen.
        if (baseline.becameEstablished) {
            BehaviorNoveltyStatsStore.recordEstablished(service)
            val spanMs = baseline.entry.lastSeen - baseline.entry.firstSeen
            val detail = "domain=${baseline.entry.domain}; baselineSubject=$subjectKey; " +
                "baselineSubjectType=${subject.type}; ownerUid=${ownerUid.ownerUid ?: "UNKNOWN"}; " +
                "observationCount=${baseline.entry.observationCount}; spanMs=$spanMs; " +
                "maturity=ESTABLISHED; thresholdCount=${BehaviorBaselineStore.ESTABLISHED_OBSERVATION_COUNT}; " +
                "thresholdSpanMs=${BehaviorBaselineStore.ESTABLISHED_MIN_SPAN_MS}; " +
                "policy=OBSERVE_ONLY"
            rawSink("${Instant.now()} BEHAVIOR PATTERN ESTABLISHED | evidence=INFERRED | subject=$subjectKey | $detail")
            receiptSink(EvidenceSource.INFERRED, "BEHAVIOR_PATTERN_ESTABLISHED", subjectKey, detail)
        }
    }

    // A policy package always wins, even when the observed owner differs. Otherwise, a single
    // package names the subject, several packages with a UID give "uid:10050:shared" for UID
    // 10050, and a UID with no packages gives "uid:10050:unmapped".
    private fun baselineSubjectForOwner(owner: ConnectionOwnerSnapshot): OwnerBaselineSubject = when {
        policy.packageName != null -> OwnerBaselineSubject(policy.packageName, "FOCUSED_POLICY_PACKAGE")
        ownerPackages(owner).size == 1 -> OwnerBaselineSubject(ownerPackages(owner).first(), "UNIQUE_PACKAGE")
        ownerPackages(owner).size > 1 && owner.ownerUid != null -> OwnerBaselineSubject(
            "uid:${owner.ownerUid}:shared",
            "SHARED_UID"
        )
        owner.ownerUid != null -> OwnerBaselineSubject(
            "uid:${owner.ownerUid}:unmapped",
            "UID_UNMAPPED"
        )
        else -> OwnerBaselineSubject(null, "UNKNOWN")
    }
    // Splits the comma-separated list, trims each entry, drops blanks and duplicates. " com.a,
    // ,com.a" becomes ["com.a"], and null becomes an empty list.
    private fun ownerPackages(owner: ConnectionOwnerSnapshot): List<String> =
        owner.ownerPackages?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }?.distinct().orEmpty()

    private data class FlowAttribution(
        val owner: ConnectionOwnerSnapshot,
        val visibility: AppVisibilitySnapshot
    )
    private data class OwnerBaselineSubject(val key: String?, val type: String)
    // The UIDs are ordered into the key, so a conflict between 10050 and 10020 maps to the same
    // key "flow|10020|10050" whichever side is retained.
    private fun recordOwnerUidConflictEvidence(
        flowKey: String,
        destination: String,
        retainedOwnerUid: Int,
        contradictoryOwnerUid: Int,
        contradictoryPackages: String?
    ) {
        val firstUid = minOf(retainedOwnerUid, contradictoryOwnerUid)
        val secondUid = maxOf(retainedOwnerUid, contradictoryOwnerUid)
        val receiptKey = "$flowKey|$firstUid|$secondUid"
        val first = synchronized(seenOwnerUidConflictReceipts) {
            if (seenOwnerUidConflictReceipts.size > 1500) seenOwnerUidConflictReceipts.clear()
            seenOwnerUidConflictReceipts.add(receiptKey)
        }
        if (!first) return
        val detail = "flowKey=$flowKey; destination=$destination; retainedOwnerUid=$retainedOwnerUid; " +
            "contradictoryObservedOwnerUid=$contradictoryOwnerUid; contradictoryObservedPackages=${contradictoryPackages ?: "UNKNOWN"}; " +
            "source=ANDROID_CONNECTION_OWNER_UID; result=CONFLICT; packageAttribution=AMBIGUOUS; " +
            "handling=no-silent-owner-replacement"
        rawSink("${Instant.now()} CONNECTION OWNER UID CONFLICT | evidence=OBSERVED | package=${policy.packageName ?: "whole-device"} | $detail")
        receiptSink(EvidenceSource.OBSERVED, "CONNECTION_OWNER_UID_CONFLICT", policy.packageName ?: "whole-device", detail)
    }

    // The key combines flow, status and UID, with -1 for an unknown UID. A later lookup on the
    // same flow that returns a different status or UID is therefore reported again.
    private fun recordConnectionOwnerEvidence(
        protocol: String,
        destination: String,
        flowKey: String,
        owner: ConnectionOwnerSnapshot
    ) {
        val receiptKey = "$flowKey|${owner.status}|${owner.ownerUid ?: -1}"
        val first = synchronized(seenOwnerUidReceipts) {
            if (seenOwnerUidReceipts.size > 1500) seenOwnerUidReceipts.clear()
            seenOwnerUidReceipts.add(receiptKey)
        }
        if (!first) return

        SessionEvidenceStatsStore.recordOwnerUidResult(service, flowKey, owner.status)

        val appIdentifier = policy.packageName ?: "whole-device"
        val comparison = owner.status
        // Statuses other than MISMATCH, MATCH and OBSERVED are all reported under the UNKNOWN
        // category, with the raw status still in the detail.
        val type = when (comparison) {
            "MISMATCH" -> "CONNECTION_OWNER_UID_MISMATCH"
            "MATCH" -> "CONNECTION_OWNER_UID_MATCH"
            "OBSERVED" -> "CONNECTION_OWNER_UID_OBSERVED"
            else -> "CONNECTION_OWNER_UID_UNKNOWN"
        }
        val detail = "flowKey=$flowKey; protocol=$protocol; destination=$destination; policyUid=$targetUid; " +
            "ownerUid=${owner.ownerUid ?: "UNKNOWN"}; ownerPackages=${owner.ownerPackages ?: "UNKNOWN"}; " +
            "source=${owner.source}; result=${owner.status}; reason=${owner.reason}"
        rawSink("${Instant.now()} CONNECTION OWNER UID | evidence=OBSERVED | package=$appIdentifier | $detail")
        receiptSink(EvidenceSource.OBSERVED, type, appIdentifier, detail)
    }

    // Returns the most recently observed live binding for the address. For example, with A
    // observed at 100 expiring at 500 and B observed at 200 expiring at 400, a lookup at 300
    // returns B and a lookup at 450 returns A.
    private fun findActiveDnsBinding(address: String, timestampMs: Long): DnsBinding? {
        synchronized(dnsBindings) {
            pruneExpiredDnsBindings(timestampMs)
            return dnsBindings[address]
                ?.filter { it.expiresAtMs >= timestampMs }
                ?.maxByOrNull { it.observedAtMs }
        }
    }

    // Must be called while holding the dnsBindings monitor. Bindings expiring exactly at
    // timestampMs survive, and addresses whose lists become empty are removed.
    private fun pruneExpiredDnsBindings(timestampMs: Long) {
        val iterator = dnsBindings.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            entry.value.removeAll { it.expiresAtMs < timestampMs }
            if (entry.value.isEmpty()) iterator.remove()
        }
    }

    // One DNS answer linking a domain to an address. expiresAtMs is observedAtMs plus ttlSeconds
    // times 1000.
    private data class DnsBinding(
        val domain: String,
        val address: String,
        val observedAtMs: Long,
        val ttlSeconds: Long,
        val expiresAtMs: Long,
        val resolver: String
    )

}
