/*
 * Drives GatekeeperVpnService with a shadowed VpnService.Builder. Each test saves a policy and
 * starts the service through an ACTION_START intent, which GatekeeperDevice delivers. It then
 * writes hand-built IPv4 packets into the tunnel and reads what the service left in CaptureStore,
 * EvidenceReceiptStore and GatekeeperRuntimeState. The service handles packets off the test
 * thread, so awaitReceipt polls the receipt store instead of asserting at once. Consent and
 * destination decisions are set in their stores before the start, because the service checks them
 * when it starts. tearDown sends ACTION_STOP after every test.
 */
package com.telrevel.app

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.telrevel.device.GatekeeperDevice
import com.telrevel.device.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class GatekeeperVpnServiceTest {
    private lateinit var app: Application
    private val browser = "org.example.browser"
    /**
     * Source address of each test packet, on the tunnel side.
     */
    private val local = "10.111.0.2"
    private val remote = "203.0.113.10"

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        GatekeeperDevice.setUp(app)
        CaptureStore.clear(app)
        EvidenceReceiptStore.clear(app)
    }

    @After
    fun tearDown() {
        // Sending stop when a test has already stopped the service is expected to be harmless
        // here.
        stop()
    }

    /**
     * The app label is stored only when a package is given. The return value is the service
     * instance that deliverServiceIntents yields, and a refused start gives null, as the refusal
     * test asserts.
     */
    private fun start(mode: GatekeeperMode, packageName: String? = browser): GatekeeperVpnService? {
        GatekeeperPolicyStore.save(app, GatekeeperPolicy(mode, packageName, packageName?.let { "Browser" }))
        app.startService(Intent(app, GatekeeperVpnService::class.java).setAction(GatekeeperVpnService.ACTION_START))
        return GatekeeperDevice.deliverServiceIntents(app)
    }

    private fun stop() {
        app.startService(Intent(app, GatekeeperVpnService::class.java).setAction(GatekeeperVpnService.ACTION_STOP))
        GatekeeperDevice.deliverServiceIntents(app)
    }

    private fun receiptTypes() = EvidenceReceiptStore.read(app).map { it.eventType }

    /**
     * Polls every 50 ms for up to 5 seconds. On timeout the message lists the receipt types that
     * did arrive.
     */
    private fun awaitReceipt(type: String) {
        val deadline = System.currentTimeMillis() + 5_000
        while (type !in receiptTypes() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("$type in ${receiptTypes()}", type in receiptTypes())
    }

    @Test
    fun focusedBlockDropsPacketsAsBlockedFlowsAndStopsCleanly() {
        // BLOCK_ALWAYS matches FOCUSED_BLOCK. The refusal test below shows that ALLOW_ALWAYS with
        // the same mode is rejected.
        ConsentControlStore.setDecision(app, browser, "Browser", ConsentDecision.BLOCK_ALWAYS)
        assertTrue(start(GatekeeperMode.FOCUSED_BLOCK) != null)
        assertTrue(GatekeeperRuntimeState.snapshot(app).expectedActive)
        ShadowVpnServiceBuilder.writePacket(Packets.ipv4(17, local, 40000, "127.0.0.53", 53, Packets.dnsQuery("tracker.example.org")))
        // Three bytes cannot hold a full IPv4 header. Such a packet only leaves a raw log line and
        // adds no flow row, which is why single() below holds.
        ShadowVpnServiceBuilder.writePacket(byteArrayOf(0x45, 0, 0))
        awaitReceipt("CONSENT_ENFORCEMENT_RESULT")

        // single() fails if the short packet also produced a row.
        val row = CaptureStore.readEvents(app).single()
        assertEquals("BLOCKED", row.action)
        assertEquals("tracker.example.org [A]", row.dnsQuestion)
        assertEquals(10_101, row.uid)
        assertTrue("CONSENT_ENFORCEMENT_ACTIVE" in receiptTypes())
        assertTrue(CaptureStore.readRaw(app).contains("DROPPED UNPARSED PACKET"))

        // Stopping must clear the expected-active flag, and the running flag must drop.
        stop()
        assertFalse(GatekeeperRuntimeState.snapshot(app).expectedActive)
        assertFalse(GatekeeperVpnService.running)
    }

    @Test
    fun focusedStartWithoutMatchingConsentIsRefused() {
        ConsentControlStore.setDecision(app, browser, "Browser", ConsentDecision.ALLOW_ALWAYS)
        // An ALLOW_ALWAYS decision does not fit a block mode, so the start returns null. Exactly
        // one receipt, CONSENT_VALIDATION_FAILED, is written, and the runtime is never marked
        // active.
        assertNull(start(GatekeeperMode.FOCUSED_BLOCK))
        assertEquals(listOf("CONSENT_VALIDATION_FAILED"), receiptTypes())
        assertTrue(EvidenceReceiptStore.read(app).single().detail.contains("CONSENT_DECISION_POLICY_MISMATCH"))
        assertFalse(GatekeeperRuntimeState.snapshot(app).expectedActive)
    }

    @Test
    fun focusedForwardRunsTheEngineWithExactDestinationControlAndExpiresAllowOnce() {
        ConsentControlStore.setDecision(app, browser, "Browser", ConsentDecision.ALLOW_ONCE)
        DestinationControlStore.configure(app, browser, "TCP", remote, 443)
        // The decision is made and then reset to a hold, so the first packet below is reported as
        // DESTINATION_HOLD, not as allowed.
        DestinationControlStore.decide(app, DestinationDecision.ALLOW_ONCE)
        DestinationControlStore.resetHold(app)
        start(GatekeeperMode.FOCUSED_FORWARD)
        assertTrue("DESTINATION_CONTROL_ACTIVE" in receiptTypes())

        // Protocol 6 (TCP) with a 100-byte payload to the controlled destination. It must pass
        // through hold, owner lookup, forward and outbound write, in that order of waiting.
        ShadowVpnServiceBuilder.writePacket(Packets.ipv4(6, local, 40001, remote, 443, ByteArray(100)))
        awaitReceipt("DESTINATION_HOLD")
        awaitReceipt("DESTINATION_OWNER_RESULT")
        awaitReceipt("FORWARD_DESTINATION")
        awaitReceipt("OUTBOUND_WRITE")
        // Allowing once only after the hold, and then sending a second packet on the same flow,
        // produces a DESTINATION_RESULT with result=ALLOW_ONCE.
        DestinationControlStore.decide(app, DestinationDecision.ALLOW_ONCE)
        ShadowVpnServiceBuilder.writePacket(Packets.ipv4(6, local, 40001, remote, 443, ByteArray(10)))
        awaitReceipt("DESTINATION_RESULT")
        // Receipts are read newest first, so first() picks the latest matching result.
        assertTrue(EvidenceReceiptStore.read(app).first { it.eventType == "DESTINATION_RESULT" }.detail.contains("result=ALLOW_ONCE"))

        // Stopping expires both one-time grants. The consent is removed, and the destination falls
        // back to HOLD.
        stop()
        assertTrue("CONSENT_ALLOW_ONCE_EXPIRED" in receiptTypes())
        assertTrue("DESTINATION_ALLOW_ONCE_EXPIRED" in receiptTypes())
        assertNull(ConsentControlStore.snapshot(app))
        assertEquals(DestinationDecision.HOLD, DestinationControlStore.snapshot(app)?.decision)
    }

    @Test
    fun theOwnerOracleOutlivesAClientThatSendsNothing() {
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // On the device an uncaught exception in a worker ends the app's process.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> synchronized(uncaught) { uncaught += error } }
        try {
            DestinationControlStore.configure(app, browser, "TCP", remote, 443)
            val service = Robolectric.setupService(GatekeeperVpnService::class.java)
            // The oracle takes the configured destination and, once started, names its listening
            // port in the native argument string.
            val oracle = GatekeeperOwnerOracle(service, DestinationControlStore.snapshot(app)!!).apply { start() }
            val port = Regex("--gatekeeper-owner-port (\\d+)").find(oracle.nativeArguments())!!.groupValues[1].toInt()
            // Connects, sends nothing for 700 ms, then closes. The oracle thread must handle this
            // without throwing.
            Socket("127.0.0.1", port).use { Thread.sleep(700) }
            oracle.stop()
            // Comparing with an empty list makes a failure print the collected errors.
            assertEquals(emptyList<Throwable>(), synchronized(uncaught) { uncaught.toList() })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun wholeDeviceForwardReportsDnsQuestionsThroughTheObserver() {
        // Whole-device modes take no package, so the policy has no app label.
        start(GatekeeperMode.WHOLE_DEVICE_FORWARD, packageName = null)
        ShadowVpnServiceBuilder.writePacket(Packets.ipv4(17, local, 40002, "127.0.0.53", 53, Packets.dnsQuery("cdn.example.net")))
        awaitReceipt("DNS_QUERY")
        assertTrue(EvidenceReceiptStore.read(app).first { it.eventType == "DNS_QUERY" }.detail.contains("cdn.example.net"))
        // The shadowed builder records the tunnel's DNS server. It must equal the address the
        // query packets are sent to.
        assertTrue(ShadowVpnServiceBuilder.settings.contains("dns=127.0.0.53"))
    }

    @Test
    fun fullDeviceDropRecordsWholeDeviceFlowsUntilTheVpnIsRevoked() {
        // The service instance is kept so the test can call onRevoke on it the way the system
        // would.
        val service = start(GatekeeperMode.FULL_DEVICE_DROP, packageName = null)!!
        // A TCP packet with an empty payload to port 80 still yields a flow row, attributed to
        // "whole-device".
        ShadowVpnServiceBuilder.writePacket(Packets.ipv4(6, local, 40003, remote, 80, ByteArray(0)))
        val deadline = System.currentTimeMillis() + 5_000
        // Polls the capture store instead of receipts, because this mode must write no consent
        // enforcement receipt.
        while (CaptureStore.readEvents(app).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val row = CaptureStore.readEvents(app).single()
        assertEquals("whole-device", row.packageNames)
        assertEquals("BLOCKED", row.action)
        assertFalse("CONSENT_ENFORCEMENT_RESULT" in receiptTypes())

        // Revocation must clear the expected-active flag and log a SESSION STOP line with
        // reason=vpn-revoked.
        service.onRevoke()
        assertFalse(GatekeeperRuntimeState.snapshot(app).expectedActive)
        assertTrue(CaptureStore.readRaw(app).contains("SESSION STOP | reason=vpn-revoked"))
    }

    @Test
    fun anUndeletableLeftoverDrainIsSealedOnceAndTheActiveSpoolIsStillRead() {
        // A drain left behind by an earlier session, holding one SESSION line.
        val drain = File(app.filesDir, "gatekeeper-forward-events-v1.drain")
        drain.writeText("SESSION|1|UDP|$local|40005|127.0.0.53|53\n")
        // Run as root, only the immutable attribute makes the delete fail.
        fun chattr(flag: String) = assertEquals(0, ProcessBuilder("chattr", flag, drain.path).start().waitFor())
        // chattr must exit with 0; otherwise the file stays deletable and the test would prove
        // nothing.
        chattr("+i")
        try {
            start(GatekeeperMode.WHOLE_DEVICE_FORWARD, packageName = null)
            ShadowVpnServiceBuilder.writePacket(Packets.ipv4(17, local, 40006, "127.0.0.53", 53, Packets.dnsQuery("active.example.net")))
            awaitReceipt("DNS_QUERY")
            // Exactly one retirement receipt, reporting drainRetired=false: the drain is sealed
            // once even though deleting it fails. The DNS query from the active spool still
            // arrives as DNS_QUERY.
            val retired = EvidenceReceiptStore.read(app).filter { it.eventType == "NATIVE_EVIDENCE_SPOOL_RETIRED" }
            assertTrue(retired.single().detail.contains("drainRetired=false"))
        } finally {
            // Clears the flag even on failure, so the file can be removed afterwards.
            chattr("-i")
        }
    }

    @Test
    fun underlayLossRestartsTheForwardingSessionAfterTheDelay() {
        start(GatekeeperMode.WHOLE_DEVICE_FORWARD, packageName = null)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // Iterates over a copy of the registered callbacks, so handlers that register or
        // unregister do not disturb the loop.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onLost(network) }
        // Right after the loss there is one handoff and still only the first observer start,
        // because the restart waits for the delay.
        assertEquals(1, receiptTypes().count { it == "UNDERLAY_HANDOFF_DETECTED" })
        assertEquals(1, receiptTypes().count { it == "FORWARD_OBSERVER_START" })

        // Advancing the main looper by exactly the delay runs the scheduled restart, which brings
        // observer starts to two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GatekeeperConstants.UNDERLAY_RESTART_DELAY_MS))
        assertEquals(2, receiptTypes().count { it == "FORWARD_OBSERVER_START" })
        assertTrue(GatekeeperRuntimeState.snapshot(app).expectedActive)
        // A query sent after the restart must still be reported, which shows the new session
        // forwards.
        ShadowVpnServiceBuilder.writePacket(Packets.ipv4(17, local, 40004, "127.0.0.53", 53, Packets.dnsQuery("after.example.net")))
        awaitReceipt("DNS_QUERY")
    }

    @Test
    fun unansweredDnsOnAValidatedUnderlayRestartsOnTheFallbackDns() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as validated Wi-Fi with internet, the condition under which
        // unanswered DNS counts as a failure.
        val validated = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        start(GatekeeperMode.WHOLE_DEVICE_FORWARD, packageName = null)
        (1..4).forEach { port ->
            ShadowVpnServiceBuilder.writePacket(Packets.ipv4(17, local, 41000 + port, "127.0.0.53", 53, Packets.dnsQuery("q$port.example.net")))
        }
        val deadline = System.currentTimeMillis() + 5_000
        // Waits until all four have gone out before the timeout starts counting.
        while (receiptTypes().count { it == "OUTBOUND_WRITE" } < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        // The monitor measures the wait on the wall clock and its timers on the main looper.
        Thread.sleep(ForwardDnsHealthMonitor.DNS_RESPONSE_TIMEOUT_MS)
        // Six seconds of main-looper time lets the monitor's timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The threshold is met once and causes exactly one restart, so there are two observer
        // starts.
        assertEquals(1, receiptTypes().count { it == "FORWARD_DNS_FAILURE_THRESHOLD_MET" })
        assertEquals(2, receiptTypes().count { it == "FORWARD_OBSERVER_START" })
        assertTrue(EvidenceReceiptStore.read(app).first { it.eventType == "FORWARD_DNS_HEALTH_MONITOR_STARTED" }.detail
            .contains("selectedDns=${GatekeeperConstants.FORWARD_DNS_FALLBACK}; reportedDns=127.0.0.53; fallbackDns=${GatekeeperConstants.FORWARD_DNS_FALLBACK}; fallbackActive=true; allowFailover=false"))
    }
}
