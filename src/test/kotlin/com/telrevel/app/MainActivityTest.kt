/*
 * Drives MainActivity by finding views by their visible text or hint, clicking them, and reading
 * the whole screen through GatekeeperStart.screenText. Clicks write through to the policy,
 * consent, destination, receipt and capture stores, so tests check both the stored state and what
 * the screen reports. After changes made outside the activity, pause().resume() makes it redraw.
 * Starting or stopping protection only takes effect once GatekeeperDevice.deliverServiceIntents
 * runs. An export only writes its file once createRequestedDocument answers the pending request
 * into a temporary folder. Receipts are read newest first, which the expected lists below rely on.
 */
package com.telrevel.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.telrevel.device.GatekeeperDevice
import com.telrevel.device.GatekeeperStart
import com.telrevel.device.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class MainActivityTest {
    private lateinit var app: Application
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the controller on every access, so the helpers follow the new activity after the
     * controller is replaced in the restart test.
     */
    private val activity get() = controller.get()
    private val browser = "org.example.browser"

    @get:Rule
    val documents = TemporaryFolder()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        GatekeeperDevice.setUp(app)
        CaptureStore.clear(app)
        EvidenceReceiptStore.clear(app)
        BehaviorBaselineStore.clear(app)
        // The activity is built only after the stores are cleared, so its first screen reflects
        // empty evidence.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Protection is stopped only if a test left it running; otherwise the stop button may not
        // be usable.
        if (GatekeeperVpnService.running) {
            click("Stop protection")
            GatekeeperDevice.deliverServiceIntents(app)
        }
    }

    /**
     * Lists the view tree depth first, each node before its children, starting from the window's
     * decor view.
     */
    private fun views(node: View = activity.window.decorView): List<View> =
        listOf(node) + ((node as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Buttons and compound buttons are TextViews too. single() fails unless exactly one view
     * carries this exact label, so labels must be unique on screen.
     */
    private fun view(label: String): TextView = views().filterIsInstance<TextView>().single { it.text.toString() == label }

    private fun click(label: String) {
        val target = view(label)
        // A locked control fails the test here. Tests that expect a lock check isEnabled directly
        // instead of clicking.
        assertTrue("$label is locked", target.isEnabled)
        target.performClick()
    }

    private fun screen() = GatekeeperStart.screenText(activity.window.decorView)

    private fun type(hint: String, value: String) {
        // Fields are matched by hint, and exactly one field may carry each hint.
        views().filterIsInstance<EditText>().single { it.hint == hint }.setText(value)
    }

    private fun receiptTypes() = EvidenceReceiptStore.read(app).map { it.eventType }

    private fun pickBrowser(mode: GatekeeperMode) {
        click("Browser ($browser)")
        // Mode buttons are labelled with the enum constant name.
        click(mode.name)
    }

    @Test
    fun listsLaunchableAppsSortedAndKeepsTheChoiceAcrossARestart() {
        // Only app rows contain "(", because they are labelled "Label (package)"; this drops the
        // mode and action buttons. Three launchable apps are expected, in this order.
        val apps = views().filterIsInstance<CompoundButton>().map { it.text.toString() }.filter { it.contains('(') }
        assertEquals(listOf("Browser ($browser)", "ChatGPT (com.openai.chatgpt)", "maps (org.example.maps)"), apps)

        pickBrowser(GatekeeperMode.WHOLE_DEVICE_FORWARD)
        assertEquals(GatekeeperPolicy(GatekeeperMode.WHOLE_DEVICE_FORWARD, browser, "Browser"), GatekeeperPolicyStore.load(app))
        // Destroys the activity and builds a new one, so the checked state must come back from
        // GatekeeperPolicyStore.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue((view("Browser ($browser)") as CompoundButton).isChecked)
        assertTrue((view("WHOLE_DEVICE_FORWARD") as CompoundButton).isChecked)
    }

    @Test
    fun recordsConsentWithReceiptsAndShowsTheStoresRefusals() {
        // With no app selected the store refuses, and the refusal text appears on screen.
        click("Consent: allow always")
        assertTrue(screen().contains("Refused: Select an app first"))

        // The second app is refused for a block decision, and no consent is stored.
        click("ChatGPT (com.openai.chatgpt)")
        click("Consent: block always")
        assertTrue(screen().contains("Refused: ChatGPT remains outside the focused pilot communication path"))
        assertNull(ConsentControlStore.snapshot(app))

        click("Browser ($browser)")
        click("Consent: block always")
        assertEquals(ConsentDecision.BLOCK_ALWAYS, ConsentControlStore.snapshot(app)?.decision)
        assertTrue(screen().contains("BLOCK_ALWAYS for Browser ($browser)"))
        click("Consent: revoke")
        // Newest first: the revocation receipt comes before the decision it revoked.
        assertEquals(listOf("USER_CONSENT_REVOKED", "USER_CONSENT_DECISION"), receiptTypes())
        assertNull(ConsentControlStore.snapshot(app))
    }

    @Test
    fun recordsAnExactDestinationAndRefusesBadInput() {
        click("Browser ($browser)")
        // An octet with a leading zero ("010") is not accepted as an exact IPv4 address.
        type("IPv4 address", "203.0.113.010")
        type("Port", "443")
        click("Destination: hold")
        assertTrue(screen().contains("Refused: Not an exact IPv4 address: '203.0.113.010'"))
        type("IPv4 address", "203.0.113.10")
        // 70000 is above 65535, so it is refused. After both refusals no destination exists.
        type("Port", "70000")
        click("Destination: hold")
        assertTrue(screen().contains("Refused: Port must be a number from 1 to 65535"))
        assertNull(DestinationControlStore.snapshot(app))

        type("Port", "443")
        // Hold must come first to configure the destination; block always then decides it. This
        // gives exactly two receipts, listed newest first.
        click("Destination: hold")
        click("Destination: block always")
        assertEquals(DestinationDecision.BLOCK_ALWAYS, DestinationControlStore.snapshot(app)?.decision)
        assertTrue(screen().contains("TCP 203.0.113.10:443 for $browser: BLOCK_ALWAYS"))
        assertEquals(listOf("USER_DESTINATION_DECISION", "USER_DESTINATION_HOLD_CONFIGURED"), receiptTypes())
    }

    @Test
    fun startLocksConfigurationKeepsDestinationDecisionsAndStopUnlocks() {
        pickBrowser(GatekeeperMode.FOCUSED_FORWARD)
        click("Consent: allow once")
        type("IPv4 address", "203.0.113.10")
        type("Port", "443")
        click("Destination: hold")
        click("Start protection")
        GatekeeperDevice.deliverServiceIntents(app)
        // Resuming redraws the screen with the running state.
        controller.pause().resume()

        assertTrue(screen(), screen().contains("RUNNING FOCUSED_FORWARD for $browser"))
        // While running, these controls stay disabled, including the mode and app choices.
        // Destination decisions are still allowed, as the next click shows.
        listOf("Consent: allow always", "Destination: hold", "Destination: revoke", "Clear local evidence", "FOCUSED_BLOCK", "No app selected")
            .forEach { assertFalse("$it stays locked", view(it).isEnabled) }
        click("Destination: allow always")
        assertEquals(DestinationDecision.ALLOW_ALWAYS, DestinationControlStore.snapshot(app)?.decision)

        // Stopping unlocks the controls and expires the one-time consent.
        click("Stop protection")
        GatekeeperDevice.deliverServiceIntents(app)
        controller.pause().resume()
        assertTrue(screen().contains("STOPPED"))
        assertTrue(view("Consent: allow always").isEnabled)
        assertTrue("CONSENT_ALLOW_ONCE_EXPIRED" in receiptTypes())
    }

    @Test
    fun showsThePrivateDnsWarningAndOpensUsageAccessSettings() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Private DNS is set on the active network's link properties. That network reports
        // CELLULAR here, which the warning text names.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            setUsePrivateDns(true)
            setPrivateDnsServerName("dns.example.net")
        })
        controller.pause().resume()
        assertTrue(screen(), screen().contains("WARNING: Android Private/Secure DNS is active on the current CELLULAR connection. Server: dns.example.net."))
        // No forward DNS has been seen, because protection never started.
        assertTrue(screen().contains("Forward DNS: NOT_OBSERVED"))

        click("Open usage access settings")
        // The click must launch the usage access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun reportsALostSessionOnceAndExpiresAllowOnce() {
        ConsentControlStore.setDecision(app, browser, "Browser", ConsentDecision.ALLOW_ONCE)
        // Marks protection active with no service running. On resume the activity must detect the
        // lost session and expire the allow-once consent.
        GatekeeperRuntimeState.markActive(app, GatekeeperPolicy(GatekeeperMode.FOCUSED_FORWARD, browser, "Browser"))
        controller.pause().resume()
        // A second resume must not report the loss again, so the count stays at one.
        controller.pause().resume()

        assertEquals(1, receiptTypes().count { it == "SERVICE_STATE_LOST" })
        assertTrue("CONSENT_ALLOW_ONCE_EXPIRED" in receiptTypes())
        assertFalse(GatekeeperRuntimeState.snapshot(app).expectedActive)
        assertNull(ConsentControlStore.snapshot(app))
    }

    @Test
    fun showsFlowsWithTheirEchOuterNameReceiptsAndTheChainCheck() {
        val flow = flowEvent(remoteAddress = "203.0.113.10", remotePort = 443)
        CaptureStore.recordEvent(app, flow)
        // The receipt carries the flow's key, which links the outer server name to the flow row
        // the screen lists.
        EvidenceReceiptStore.append(
            app, EvidenceSource.OBSERVED, "TLS_ECH_PRESENT", browser,
            "flowKey=${FlowEvidenceKey.fromEvent(flow)}; local=10.111.0.2:40001; destination=203.0.113.10:443; " +
                "outerServerName=public.example.net; actualServerName=UNKNOWN; reason=encrypted_client_hello; applicationPayloadDecrypted=false"
        )
        CaptureStore.appendRaw(app, "RAW LINE FOR THE SCREEN")
        controller.pause().resume()

        val text = screen()
        assertTrue(text, text.contains("echOuter=public.example.net"))
        // The single receipt appended above forms a chain that must verify.
        assertTrue(text.contains("Chain VERIFIED, 1 receipts"))
        assertTrue(text.contains("RAW LINE FOR THE SCREEN"))
    }

    @Test
    fun groupsRetainedFlowsIntoThePrivacyReview() {
        // Addresses run from .10 to .13 (10 + index, so index 2 gives .12). The first three
        // domains are expected to match known entries and the last to stay unknown.
        listOf("bam.nr-data.net", "js-agent.nr-data.net", "api.newrelic.com", "unlisted.example.org").forEachIndexed { index, domain ->
            CaptureStore.recordEvent(app, flowEvent(remoteAddress = "203.0.113.${10 + index}", identityDomain = domain))
        }
        controller.pause().resume()

        val text = screen()
        // Two rows fall into one known group, one row is identified, and one is unknown.
        assertTrue(text, text.contains("4 retained flow rows: 2 known, 1 identified, 1 unknown"))
        // Each row carries 100 background bytes, so the two-row group shows background>=200B, and
        // the single unknown row shows 100B.
        assertTrue(text.contains("KNOWN New Relic, Inc. / New Relic Browser Monitoring ingest [Application monitoring / analytics]: bam.nr-data.net, js-agent.nr-data.net (INFERRED) rows=2 background>=200B"))
        assertTrue(text.contains("UNKNOWN unlisted.example.org (INFERRED) rows=1 background>=100B"))
    }

    @Test
    fun showsDeclarationsAndTheBaselineOfTheSelectedApp() {
        val visibility = AppVisibilitySnapshot("FOREGROUND", "TEST", 1L)
        // Baselines for two apps; the screen shows only the selected app's entries.
        BehaviorBaselineStore.observe(app, browser, "cdn.example.net", "OBSERVED", visibility, 1_000L)
        BehaviorBaselineStore.observe(app, "org.example.maps", "tiles.example.org", "OBSERVED", visibility, 1_000L)
        click("Browser ($browser)")

        val text = screen()
        assertTrue(text.contains("SAMSUNG-US-2026-ANALYTICS [POSITIVE_DECLARATION]"))
        assertTrue(text.contains("$browser cdn.example.net: LEARNING"))
        assertFalse(text.contains("tiles.example.org"))
        // Clearing the selection shows every app's baseline again.
        click("No app selected")
        assertTrue(screen().contains("org.example.maps tiles.example.org: LEARNING"))
    }

    @Test
    fun clearsLocalEvidence() {
        CaptureStore.recordEvent(app, flowEvent(remoteAddress = "203.0.113.10"))
        EvidenceReceiptStore.append(app, EvidenceSource.OBSERVED, "TEST", browser, "detail")
        // Works here because protection is not running; this button is locked while it runs.
        click("Clear local evidence")
        assertTrue(CaptureStore.readEvents(app).isEmpty())
        assertTrue(EvidenceReceiptStore.read(app).isEmpty())
        assertTrue(screen().contains("No captured flows"))
    }

    @Test
    fun exportsTheSignedAssertionAndVerifiesItsRoundTrip() {
        pickBrowser(GatekeeperMode.FOCUSED_BLOCK)
        click("Export signed evidence assertion")
        // Answers the pending document request with a file in the temporary folder, then checks
        // its name prefix.
        val saved = GatekeeperDevice.createRequestedDocument(activity, documents.root)!!
        assertTrue(saved.name.startsWith("Gatekeeper-v0.6.11-ci-provenance-"))

        val text = screen()
        assertTrue(text, text.contains("Assertion round trip PASS: PASS"))
        assertTrue(text.contains("Device signature: true PASS"))
        // The file written to disk must verify on its own, not just the copy checked on screen.
        assertTrue(DeviceEvidenceSigner.verifySignedJson(saved.readText()).valid)
    }

    @Test
    fun exportsTheNativeArchiveOnlyWithStagedSegmentsAndChainsTheExports() {
        click("Export native evidence archive")
        // Before any segment has been staged, export is refused.
        assertTrue(screen().contains("Refused: NO_PENDING_SEGMENTS"))

        click(GatekeeperMode.WHOLE_DEVICE_FORWARD.name)
        click("Start protection")
        GatekeeperDevice.deliverServiceIntents(app)
        // The engine's spool passes the 1 MiB cap, so the observer rotates, seals and stages it.
        val line = "SESSION|" + "x".repeat(1_000) + "\n"
        File(app.filesDir, "gatekeeper-forward-events-v1.log").appendText(line.repeat(1_100))
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the observer to retire the rotated spool.
        while ("NATIVE_EVIDENCE_SPOOL_RETIRED" !in receiptTypes() && System.currentTimeMillis() < deadline) Thread.sleep(100)

        // Each export click must be answered with a document before the screen reports the result.
        repeat(2) {
            click("Export native evidence archive")
            GatekeeperDevice.createRequestedDocument(activity, documents.root)
            assertTrue(screen(), screen().contains("Archive export PASS: PASS"))
        }
        val exports = EvidenceReceiptStore.read(app).filter { it.eventType == "NATIVE_EVIDENCE_ARCHIVE_EXPORT" }
        assertEquals(2, exports.size)
        // exports[0] is the newest receipt, so it is the second export, chained as sequence 2.
        // exports[1] is the first export, whose detail reports the read-back check.
        assertTrue(exports[0].detail, exports[0].detail.contains("chainSequence=2; chainStatus=LINKED"))
        assertTrue(exports[1].detail.contains("result=PASS; manifestSignatureValid=true; exactBytesMatch=true; readBackVerified=true"))
        assertEquals(2L, NativeEvidenceArchiveChainStore.snapshot(app).lastCommittedSequence)
    }

    @Test
    fun buildsAVerifiedTestBundleForAWholeDeviceDestinationBesideAPersistentConsent() {
        pickBrowser(GatekeeperMode.WHOLE_DEVICE_FORWARD)
        click("Consent: allow always")
        type("IPv4 address", "203.0.113.10")
        type("Port", "443")
        click("Destination: hold")
        click("Start protection")
        GatekeeperDevice.deliverServiceIntents(app)

        // Whole-device mode with a persistent consent and a held destination must give a bundle
        // that verifies and is labelled as selective enforcement.
        click("Build current test evidence bundle")
        val text = screen()
        assertTrue(text, text.contains("Current test bundle VERIFIED"))
        assertTrue(text.contains("WHOLE_DEVICE_SELECTIVE_ENFORCEMENT"))
    }

    /**
     * Fixed times, uid, ports and attribution for every row. The identity source is INFERRED only
     * when a domain is given, and the 100 background bytes feed the sums in the privacy review.
     */
    private fun flowEvent(remoteAddress: String, remotePort: Int = 443, identityDomain: String? = null) = FlowEvent(
        firstSeen = 1_000L, lastSeen = 2_000L, appLabel = "Browser", packageNames = browser, uid = 10_101,
        protocol = "TCP", localAddress = "10.111.0.2", localPort = 40001, remoteAddress = remoteAddress, remotePort = remotePort,
        destinationScope = "Internet destination", serviceLabel = "HTTPS", dnsQuestion = null, action = "FORWARD_ATTEMPT",
        identityDomain = identityDomain, identitySource = identityDomain?.let { "INFERRED" }, attributionStatus = "MATCH",
        outboundBytesObserved = 100L, backgroundOutboundBytesObserved = 100L
    )
}
