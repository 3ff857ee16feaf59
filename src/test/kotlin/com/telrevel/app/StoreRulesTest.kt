/*
 * Exercises the app's persistent stores under Robolectric with a real Application context: capture
 * merging, the evidence receipt hash chain, consent and exact-destination rules, and how saved
 * policy modes load back. setUp empties only the capture and receipt stores, so the counts in
 * those tests start from nothing.
 */
package com.telrevel.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private lateinit var app: Application
    private val browser = "org.example.browser"

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CaptureStore.clear(app)
        EvidenceReceiptStore.clear(app)
    }

    /**
     * Every event shares the same flow fields, so only the timestamp, owner UID and action vary;
     * firstSeen equals lastSeen, as for a single packet.
     */
    private fun event(lastSeen: Long, ownerUid: Int? = null, action: String = "FORWARD_ATTEMPT") = FlowEvent(
        firstSeen = lastSeen, lastSeen = lastSeen, appLabel = "Browser", packageNames = browser, uid = 10_101,
        protocol = "TCP", localAddress = "10.111.0.2", localPort = 40001, remoteAddress = "203.0.113.10", remotePort = 443,
        destinationScope = "Internet destination", serviceLabel = "HTTPS", dnsQuestion = null, action = action,
        ownerUid = ownerUid
    )

    @Test
    fun captureStoreMergesRepeatsWithinTheWindowAndMarksOwnerConflicts() {
        // The second event comes 60,000 ms after the first and still merges: count becomes 2,
        // firstSeen and ownerUid stay from the first event, lastSeen moves forward, and the
        // differing owner marks the record CONFLICT.
        CaptureStore.recordEvent(app, event(1_000L, ownerUid = 10_101))
        CaptureStore.recordEvent(app, event(61_000L, ownerUid = 10_200))
        val merged = CaptureStore.readEvents(app).single()
        assertEquals(2, merged.count)
        assertEquals(1_000L, merged.firstSeen)
        assertEquals(61_000L, merged.lastSeen)
        assertEquals(10_101, merged.ownerUid)
        assertEquals("CONFLICT", merged.attributionStatus)

        // 121,001 is 60,001 ms past the merged record's lastSeen, so it starts a new record; the
        // [1, 2] order shows readEvents lists the newest record first.
        CaptureStore.recordEvent(app, event(121_001L))
        assertEquals(listOf(1, 2), CaptureStore.readEvents(app).map { it.count })
        // An event older than every stored one never merges into them.
        CaptureStore.recordEvent(app, event(50_000L))
        assertEquals(3, CaptureStore.readEvents(app).size)
    }

    @Test
    fun receiptChainCheckFailsOnAChangedOrMissingReceipt() {
        // Details are n=0, n=1 and n=2; read returns them newest first, so receipts[0] links to
        // receipts[1] through previousHash.
        repeat(3) { EvidenceReceiptStore.append(app, EvidenceSource.OBSERVED, "TEST", browser, "n=$it") }
        val receipts = EvidenceReceiptStore.read(app)
        assertTrue(EvidenceReceiptStore.verify(receipts))
        assertEquals(receipts[1].hash, receipts[0].previousHash)

        // Both an edited detail in the middle receipt and a gap where it was removed must make
        // verify return false.
        val changed = receipts.toMutableList().apply { this[1] = this[1].copy(detail = "n=9") }
        assertFalse(EvidenceReceiptStore.verify(changed))
        assertFalse(EvidenceReceiptStore.verify(receipts.filterIndexed { index, _ -> index != 1 }))
        // The oldest kept receipt's link is taken as given, so a trimmed history still verifies.
        assertTrue(EvidenceReceiptStore.verify(receipts.take(2)))
    }

    @Test
    fun consentStoreRefusesBadTargetsAndMismatchedSessions() {
        // A blank package name, the app's own package and the package constant in
        // GatekeeperConstants are all refused as consent targets.
        assertThrows(IllegalArgumentException::class.java) { ConsentControlStore.setDecision(app, " ", "Blank", ConsentDecision.ALLOW_ONCE) }
        assertThrows(IllegalArgumentException::class.java) { ConsentControlStore.setDecision(app, app.packageName, "Gatekeeper", ConsentDecision.ALLOW_ONCE) }
        assertThrows(IllegalArgumentException::class.java) { ConsentControlStore.setDecision(app, GatekeeperConstants.CHATGPT_PACKAGE, "ChatGPT", ConsentDecision.ALLOW_ONCE) }
        val forward = GatekeeperPolicy(GatekeeperMode.FOCUSED_FORWARD, browser, "Browser")
        val missing = assertThrows(IllegalStateException::class.java) { ConsentControlStore.beginSession(app, forward) }
        assertEquals("CONSENT_DECISION_REQUIRED", missing.message)

        ConsentControlStore.setDecision(app, browser, "Browser", ConsentDecision.ALLOW_ONCE)
        // A session whose mode does not fit the stored ALLOW_ONCE decision is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ConsentControlStore.beginSession(app, forward.copy(mode = GatekeeperMode.FOCUSED_BLOCK)) }
        assertTrue(ConsentControlStore.beginSession(app, forward).allowOnceActive)
        // Expiring hands back the consumed ALLOW_ONCE record and clears it, so the next snapshot
        // is null.
        assertEquals(ConsentDecision.ALLOW_ONCE, ConsentControlStore.expireAllowOnce(app)?.decision)
        assertNull(ConsentControlStore.snapshot(app))

        ConsentControlStore.setDecision(app, browser, "Browser", ConsentDecision.BLOCK_ALWAYS)
        // A standing BLOCK_ALWAYS decision has nothing to expire, so expireAllowOnce returns null
        // and the decision stays stored.
        assertNull(ConsentControlStore.expireAllowOnce(app))
        assertEquals(ConsentDecision.BLOCK_ALWAYS, ConsentControlStore.snapshot(app)?.decision)
    }

    @Test
    fun destinationStoreRefusesBadRulesAndResetsChangedRulesToHold() {
        // parseIpv4 trims surrounding spaces but refuses leading zeros, octets above 255, the
        // wrong number of parts, letters and the empty string.
        assertEquals("203.0.113.10", DestinationControlStore.parseIpv4(" 203.0.113.10 "))
        listOf("203.0.113.010", "203.0.113.256", "203.0.113", "203.0.113.1.2", "a.b.c.d", "").forEach {
            assertNull(it, DestinationControlStore.parseIpv4(it))
        }
        // configure refuses the app's own package, an ICMP rule and port 0; decide fails with
        // IllegalStateException until a rule has been configured.
        assertThrows(IllegalArgumentException::class.java) { DestinationControlStore.configure(app, app.packageName, "TCP", "203.0.113.10", 443) }
        assertThrows(IllegalArgumentException::class.java) { DestinationControlStore.configure(app, browser, "ICMP", "203.0.113.10", 443) }
        assertThrows(IllegalArgumentException::class.java) { DestinationControlStore.configure(app, browser, "TCP", "203.0.113.10", 0) }
        assertThrows(IllegalStateException::class.java) { DestinationControlStore.decide(app, DestinationDecision.ALLOW_ONCE) }

        DestinationControlStore.configure(app, browser, "UDP", "203.0.113.10", 443)
        // HOLD cannot be chosen through decide; it comes only from configure, as the change to
        // port 444 below shows.
        assertThrows(IllegalArgumentException::class.java) { DestinationControlStore.decide(app, DestinationDecision.HOLD) }
        DestinationControlStore.decide(app, DestinationDecision.ALLOW_ALWAYS)
        // Configuring the same package, protocol, address and port again keeps ALLOW_ALWAYS rather
        // than resetting it.
        assertEquals(DestinationDecision.ALLOW_ALWAYS, DestinationControlStore.configure(app, browser, "UDP", "203.0.113.10", 443).decision)
        // The control file holds one line of five pipe-separated fields, the layout Tun2proxy.run
        // matches against each flow's protocol, remote address and remote port.
        assertEquals("v1|UDP|203.0.113.10|443|ALLOW_ALWAYS", DestinationControlStore.controlFile(app).readText().trim())
        assertNull(DestinationControlStore.expireAllowOnce(app))
        // Changing any part of the rule, here port 443 to 444, resets the decision to HOLD.
        assertEquals(DestinationDecision.HOLD, DestinationControlStore.configure(app, browser, "UDP", "203.0.113.10", 444).decision)
        assertNull(DestinationControlStore.prepareForForwarding(app, "org.example.maps"))

        DestinationControlStore.revoke(app)
        assertNull(DestinationControlStore.snapshot(app))
        assertFalse(DestinationControlStore.controlFile(app).exists())
    }

    @Test
    fun policyStoreMapsOlderModeNamesAndFallsBackOnUnknownOnes() {
        // Raw mode strings are written straight into the store's preferences: FULL_DEVICE loads as
        // FULL_DEVICE_DROP and an unknown name falls back to FOCUSED_BLOCK.
        val prefs = app.getSharedPreferences("gatekeeper_policy", 0)
        prefs.edit().putString("mode", "FULL_DEVICE").commit()
        assertEquals(GatekeeperMode.FULL_DEVICE_DROP, GatekeeperPolicyStore.load(app).mode)
        prefs.edit().putString("mode", "SOMETHING_ELSE").commit()
        assertEquals(GatekeeperMode.FOCUSED_BLOCK, GatekeeperPolicyStore.load(app).mode)
        GatekeeperPolicyStore.save(app, GatekeeperPolicy(GatekeeperMode.FOCUSED_FORWARD, browser, "Browser"))
        // Saving a whole-device policy after a focused one leaves no target package or label
        // behind, so the loaded policy equals one built with defaults.
        GatekeeperPolicyStore.save(app, GatekeeperPolicy(GatekeeperMode.WHOLE_DEVICE_FORWARD))
        assertEquals(GatekeeperPolicy(GatekeeperMode.WHOLE_DEVICE_FORWARD), GatekeeperPolicyStore.load(app))
    }
}
