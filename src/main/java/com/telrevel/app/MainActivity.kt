/*
 * The one screen, built in code: pick an app and a mode, record consent and one exact
 * destination, start and stop protection, and read back what the stores hold (status, captured
 * flows, receipts with their chain check, the privacy review, declarations and the behaviour
 * baseline), and export the signed evidence: the portable assertion, the native evidence archive
 * and the current test bundle. While a session runs, the policy, consent and destination configuration are locked
 * and the destination decisions stay available. Store refusals are shown, never thrown.
 */
package com.telrevel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.time.Instant

/**
 * Every view is created in onCreate in screen order. Each user action goes through act, which
 * shows a store's refusal, and refresh re-reads every store after each action and on each timer
 * tick.
 */
class MainActivity : Activity() {
    /**
     * One launchable app. The label falls back to the package name when the label lookup fails.
     */
    data class AppChoice(val label: String, val packageName: String)

    private companion object {
        /**
         * Request codes that route onActivityResult: VPN consent, and the two save-document
         * pickers.
         */
        const val REQUEST_VPN = 1
        const val REQUEST_ASSERTION_DOCUMENT = 2
        const val REQUEST_ARCHIVE_DOCUMENT = 3
        /**
         * REFRESH_MS is the polling period while a session is expected. SHOWN_ROWS caps each list,
         * and SHOWN_RAW_CHARS caps the raw log to its first 6000 characters.
         */
        const val REFRESH_MS = 2_000L
        const val SHOWN_ROWS = 50
        const val SHOWN_RAW_CHARS = 6_000
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while the runtime state expects a session. After a stop, one last
     * run shows STOPPED and the polling ends.
     */
    private val refresher = object : Runnable {
        override fun run() {
            refresh()
            if (GatekeeperRuntimeState.snapshot(this@MainActivity).expectedActive) handler.postDelayed(this, REFRESH_MS)
        }
    }
    private lateinit var column: LinearLayout
    private lateinit var appGroup: RadioGroup
    private lateinit var modeGroup: RadioGroup
    private lateinit var protocolGroup: RadioGroup
    private lateinit var ipv4Input: EditText
    private lateinit var portInput: EditText
    private lateinit var messageText: TextView
    private lateinit var statusText: TextView
    private lateinit var consentText: TextView
    private lateinit var destinationText: TextView
    private lateinit var flowsText: TextView
    private lateinit var rawText: TextView
    private lateinit var receiptsText: TextView
    private lateinit var reviewText: TextView
    private lateinit var declarationsText: TextView
    private lateinit var baselineText: TextView
    private lateinit var startStopButton: Button
    private lateinit var exportText: TextView
    /**
     * Held between an export and the document picker's result. Each is cleared once its save
     * starts, or replaced by the next export.
     */
    private var pendingSignedAssertion: String? = null
    private var pendingArchive: NativeEvidenceArchiveExportBundle? = null
    private var appChoices: List<AppChoice> = emptyList()
    /** Views that configure the policy, consent or destination, locked while a session runs. */
    private val configurationViews = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ScrollView has the column as its single child, and every helper below appends to
        // that column.
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(column) })
        // Created first, so action results and refusals appear above all sections.
        messageText = text()

        section("App")
        // The list order fixes the radio indices: index 0 is "No app selected" and app i sits at
        // index i + 1.
        appChoices = launchableApps()
        appGroup = radioGroup(listOf("No app selected") + appChoices.map { "${it.label} (${it.packageName})" })
        section("Mode")
        modeGroup = radioGroup(GatekeeperMode.values().map { it.name })
        val policy = GatekeeperPolicyStore.load(this)
        // indexOfFirst gives -1 when the saved package is null or not launchable, and the +1 turns
        // that into the "No app selected" button. A saved package at list position 2 checks child
        // 3.
        appGroup.check(appGroup.getChildAt(appChoices.indexOfFirst { it.packageName == policy.packageName } + 1).id)
        // Radio buttons follow GatekeeperMode.values() order, so the ordinal is the child index.
        modeGroup.check(modeGroup.getChildAt(policy.mode.ordinal).id)
        // Listeners are attached after the saved choices are checked, so restoring the policy does
        // not save it again.
        appGroup.setOnCheckedChangeListener { _, _ -> savePolicy() }
        modeGroup.setOnCheckedChangeListener { _, _ -> savePolicy() }

        section("Consent for the selected app")
        consentText = text()
        // One button per decision. A decision named A_B is labelled "Consent: a b".
        ConsentDecision.values().forEach { decision ->
            configurationViews += button("Consent: ${decision.name.lowercase().replace('_', ' ')}") { recordConsent(decision) }
        }
        configurationViews += button("Consent: revoke") { revokeConsent() }

        section("Exact destination for the selected app")
        destinationText = text()
        // TCP, at index 0, is checked by default.
        protocolGroup = radioGroup(listOf("TCP", "UDP")).apply { check(getChildAt(0).id) }
        ipv4Input = EditText(this).apply { hint = "IPv4 address"; inputType = InputType.TYPE_CLASS_TEXT }
        portInput = EditText(this).apply { hint = "Port"; inputType = InputType.TYPE_CLASS_NUMBER }
        column.addView(ipv4Input)
        column.addView(portInput)
        configurationViews += listOf(ipv4Input, portInput)
        configurationViews += button("Destination: hold") { configureDestination() }
        // Decision buttons are not added to configurationViews, so they stay enabled during a
        // session. HOLD is set only through "Destination: hold".
        DestinationDecision.values().filter { it != DestinationDecision.HOLD }.forEach { decision ->
            button("Destination: ${decision.name.lowercase().replace('_', ' ')}") { decideDestination(decision) }
        }
        // Also left unlocked, like the decision buttons.
        button("Destination: reset hold") { resetDestinationHold() }
        configurationViews += button("Destination: revoke") { revokeDestination() }

        section("Protection")
        startStopButton = button("Start protection") { startOrStop() }
        statusText = text()
        button("Open usage access settings") { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
        // Locked during a session, and clearEvidence checks the runtime state again before
        // clearing.
        configurationViews += button("Clear local evidence") { clearEvidence() }

        section("Evidence exports")
        button("Export signed evidence assertion") { exportAssertion() }
        button("Export native evidence archive") { exportArchive() }
        button("Build current test evidence bundle") { buildTestBundle() }
        exportText = text()

        section("Captured flows")
        flowsText = text()
        section("Raw log")
        rawText = text()
        section("Evidence receipts")
        receiptsText = text()
        section("Privacy review")
        reviewText = text()
        section("Declarations and comparisons")
        declarationsText = text()
        section("Behaviour baseline")
        baselineText = text()
    }

    override fun onResume() {
        super.onResume()
        // Runs before the first refresh, so a lost session is already cleared when the screen
        // draws.
        reportLostSession()
        // Removing first keeps one polling chain, even when startProtection already queued the
        // refresher.
        handler.removeCallbacks(refresher)
        refresher.run()
    }

    override fun onPause() {
        handler.removeCallbacks(refresher)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a granted VPN consent starts protection. A refusal leaves the screen as it was.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startProtection()
        // Null when the picker was cancelled or returned no URI. The pending export then stays
        // until the next export replaces it.
        val document = data?.data?.takeIf { resultCode == RESULT_OK }
        val signedAssertion = pendingSignedAssertion
        // Both a document and a pending value are needed, so a stray result with this code saves
        // nothing.
        if (requestCode == REQUEST_ASSERTION_DOCUMENT && document != null && signedAssertion != null) {
            saveAssertion(document, signedAssertion)
        }
        val archive = pendingArchive
        if (requestCode == REQUEST_ARCHIVE_DOCUMENT && document != null && archive != null) saveArchive(document, archive)
    }

    private fun launchableApps(): List<AppChoice> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An app with several launcher activities appears once, and this app is left out of the
        // list.
        return packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != packageName }
            .map { name ->
                val label = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(name, 0)).toString() }
                    .getOrDefault(name)
                AppChoice(label, name)
            }
            .sortedWith(LaunchableAppLabelComparator())
    }

    private fun selectedApp(): AppChoice? =
        appChoices.getOrNull(appGroup.checkedIndex() - 1)

    private fun selectedMode(): GatekeeperMode =
        GatekeeperMode.values()[modeGroup.checkedIndex()]

    /** Position of the checked button, or -1 when none is checked. */
    private fun RadioGroup.checkedIndex(): Int = indexOfChild(findViewById(checkedRadioButtonId))

    /**
     * Every change of app or mode is saved at once. The service reads the saved policy only when a
     * session starts.
     */
    private fun savePolicy() {
        val app = selectedApp()
        GatekeeperPolicyStore.save(this, GatekeeperPolicy(selectedMode(), app?.packageName, app?.label))
        refresh()
    }

    /** Runs a user action; a store's refusal is shown on the screen instead of thrown. */
    private fun act(action: () -> String) {
        // The action's return value becomes the message. A RuntimeException becomes a red
        // "Refused:" line with the exception's message, or its class name when there is none.
        val refusal = try {
            messageText.text = action()
            null
        } catch (error: RuntimeException) {
            "Refused: ${error.message ?: error.javaClass.simpleName}"
        }
        refusal?.let { messageText.text = it }
        messageText.setTextColor(if (refusal != null) Color.rgb(0xb0, 0x00, 0x20) else Color.DKGRAY)
        // Runs after success and after refusal alike, so the screen always shows the store state
        // after the attempt.
        refresh()
    }

    /**
     * Throws rather than returning null, so inside act a missing selection becomes a refusal line.
     */
    private fun requireApp(): AppChoice = selectedApp() ?: throw IllegalArgumentException("Select an app first")

    private fun receipt(type: String, subject: String, detail: String) {
        EvidenceReceiptStore.append(this, EvidenceSource.OBSERVED, type, subject, detail)
    }

    private fun recordConsent(decision: ConsentDecision) = act {
        val app = requireApp()
        // The receipt is written only after the store accepts the decision. A refusal from
        // setDecision leaves no receipt.
        val consent = ConsentControlStore.setDecision(this, app.packageName, app.label, decision)
        receipt(
            "USER_CONSENT_DECISION", consent.packageName,
            "decision=${consent.decision}; package=${consent.packageName}; persistence=${consent.persistence}; " +
                "expectedMode=${consent.expectedMode()}; expectedEffect=${ConsentControlStore.expectedEffect(decision)}"
        )
        "Consent recorded: ${consent.decision} for ${consent.appLabel}"
    }

    private fun revokeConsent() = act {
        // Returns early from act with a message and writes no receipt when nothing was recorded.
        val revoked = ConsentControlStore.revoke(this) ?: return@act "No consent decision to revoke"
        receipt("USER_CONSENT_REVOKED", revoked.packageName, "decision=${revoked.decision}; package=${revoked.packageName}")
        "Consent revoked for ${revoked.appLabel}"
    }

    private fun configureDestination() = act {
        val app = requireApp()
        // Index 1 is UDP. Index 0, or no selection, gives TCP.
        val protocol = if (protocolGroup.checkedIndex() == 1) "UDP" else "TCP"
        val typed = ipv4Input.text.toString().trim()
        // Any text that parseIpv4 rejects, including an empty field, is refused with the typed
        // text quoted.
        val ipv4 = DestinationControlStore.parseIpv4(typed) ?: throw IllegalArgumentException("Not an exact IPv4 address: '$typed'")
        // Accepts whole numbers from 1 to 65535. For example "0", "70000" and "https" are refused,
        // and "443" is accepted.
        val port = portInput.text.toString().trim().toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw IllegalArgumentException("Port must be a number from 1 to 65535")
        val rule = DestinationControlStore.configure(this, app.packageName, protocol, ipv4, port)
        receipt(
            "USER_DESTINATION_HOLD_CONFIGURED", rule.packageName,
            "protocol=${rule.protocol}; destination=${rule.endpoint}; decision=${rule.decision}"
        )
        "Destination held: ${rule.protocol} ${rule.endpoint}"
    }

    private fun decideDestination(decision: DestinationDecision) = act {
        // The whole outcome depends on the store. Any RuntimeException it throws becomes a
        // refusal, with no receipt.
        val rule = DestinationControlStore.decide(this, decision)
        receipt("USER_DESTINATION_DECISION", rule.packageName, "protocol=${rule.protocol}; destination=${rule.endpoint}; decision=${rule.decision}")
        "Destination decision: ${rule.decision}"
    }

    private fun resetDestinationHold() = act {
        // With no configured destination the reset is refused, not ignored.
        val rule = DestinationControlStore.resetHold(this) ?: throw IllegalStateException("No exact destination has been selected")
        receipt("USER_DESTINATION_DECISION", rule.packageName, "protocol=${rule.protocol}; destination=${rule.endpoint}; decision=${rule.decision}")
        "Destination back on hold"
    }

    private fun revokeDestination() = act {
        // Read before revoking, so the receipt can still name the rule. With no rule, the message
        // appears but no receipt is written.
        val rule = DestinationControlStore.snapshot(this)
        DestinationControlStore.revoke(this)
        rule?.let { receipt("USER_DESTINATION_DECISION", it.packageName, "protocol=${it.protocol}; destination=${it.endpoint}; decision=REVOKED") }
        "Destination revoked"
    }

    private fun startOrStop() {
        // Decides by the runtime state rather than the service flag, matching the label refresh
        // puts on the button.
        if (GatekeeperRuntimeState.snapshot(this).expectedActive) {
            startService(Intent(this, GatekeeperVpnService::class.java).setAction(GatekeeperVpnService.ACTION_STOP))
            messageText.text = "Stopping protection"
        } else {
            // prepare returns null when VPN permission is already granted, which skips the system
            // consent screen.
            val consentIntent = VpnService.prepare(this)
            if (consentIntent != null) startActivityForResult(consentIntent, REQUEST_VPN) else startProtection()
        }
    }

    private fun startProtection() {
        startService(Intent(this, GatekeeperVpnService::class.java).setAction(GatekeeperVpnService.ACTION_START))
        messageText.text = "Starting protection"
        // The first refresh waits one period so the service can mark itself active. The refresher
        // then keeps polling while the session is expected.
        handler.removeCallbacks(refresher)
        handler.postDelayed(refresher, REFRESH_MS)
    }

    private fun clearEvidence() = act {
        // The check throws IllegalStateException, which act shows as a refusal. Nothing is cleared
        // while a session is expected.
        check(!GatekeeperRuntimeState.snapshot(this).expectedActive) { "Stop protection before clearing evidence" }
        CaptureStore.clear(this)
        EvidenceReceiptStore.clear(this)
        BehaviorBaselineStore.clear(this)
        "Local evidence cleared"
    }

    private fun createDocument(requestCode: Int, mimeType: String, name: String) {
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType).putExtra(Intent.EXTRA_TITLE, name),
            requestCode
        )
    }

    private fun exportAssertion() = act {
        // The assertion is built from the policy as saved, not from the radio buttons. The two
        // match because every change is saved immediately.
        val assertion = PortableEvidenceAssertionBuilder.build(this, GatekeeperPolicyStore.load(this))
        val signed = DeviceEvidenceSigner.signAssertionJson(this, assertion.json)
        // An invalid signature is refused before anything is held or a picker opens.
        check(signed.valid) { "Signing failed: ${signed.message}" }
        pendingSignedAssertion = signed.json
        val name = EvidenceArtifactIdentityEvidence.current(this).suggestedFileName
        createDocument(REQUEST_ASSERTION_DOCUMENT, EvidenceArtifactIdentityEvidence.MIME_TYPE, name)
        "Signed assertion ${assertion.assertionSha256}: choose where to save $name"
    }

    /**
     * The pending value is cleared first, so a repeated result cannot save the same assertion
     * twice.
     */
    private fun saveAssertion(document: android.net.Uri, json: String) = act {
        pendingSignedAssertion = null
        // The export report is drawn from what writeAndVerify reports about the file it wrote and
        // read back.
        val result = PortableEvidenceFileRoundTrip.writeAndVerify(this, document, json)
        exportText.text = "Assertion round trip ${if (result.valid) "PASS" else "FAIL"}: ${result.message}\n" +
            "${result.jsonUtf8Bytes} bytes, SHA-256 ${result.fileSha256}, exact bytes ${result.exactBytesMatch}\n" +
            "Assertion: ${result.assertionVerification?.let { "${it.valid} ${it.message}" } ?: "not verified"}\n" +
            "Device signature: ${result.deviceSignatureVerification?.let { "${it.valid} ${it.message}" } ?: "not present"}"
        "Assertion saved to $document"
    }

    private fun exportArchive() = act {
        // Nothing is committed to the export chain here. The commit waits for the save and its
        // read back.
        val bundle = NativeEvidenceArchiveExport.build(this)
        pendingArchive = bundle
        createDocument(REQUEST_ARCHIVE_DOCUMENT, "application/zip", bundle.suggestedFileName)
        "Archive of ${bundle.segmentCount} segments (chain ${bundle.exportChain.sequence}): choose where to save ${bundle.suggestedFileName}"
    }

    /** Saves the archive, reads it back, and commits the chain only for exact, verified bytes. */
    private fun saveArchive(document: android.net.Uri, bundle: NativeEvidenceArchiveExportBundle) = act {
        // Mode "wt" truncates the document, so a shorter archive leaves no bytes from an earlier
        // file. The read back then sees exactly what this save wrote.
        pendingArchive = null
        val readBack = runCatching {
            checkNotNull(contentResolver.openOutputStream(document, "wt")) { "document output stream unavailable" }
                .use { it.write(bundle.zipBytes) }
            checkNotNull(contentResolver.openInputStream(document)) { "document input stream unavailable" }.use { it.readBytes() }
        }
        // False when writing or reading failed, or when the read bytes differ in any position or
        // length.
        val exact = readBack.getOrNull()?.contentEquals(bundle.zipBytes) == true
        val verification = readBack.getOrNull()?.let { NativeEvidenceArchiveExport.verify(it) }
        // The chain advances only when the bytes match, the read-back archive verifies, and
        // commitSuccessfulExport returns true. An exception from the commit counts as false.
        val committed = exact && verification?.valid == true && runCatching {
            NativeEvidenceArchiveChainStore.commitSuccessfulExport(
                this, bundle.exportChain, bundle.archiveSha256, bundle.manifestPayloadSha256, bundle.signatureKeyIdSha256
            )
        }.getOrDefault(false)
        // The message is, in order, the write or read error, then the verification message, then
        // UNKNOWN.
        val message = readBack.exceptionOrNull()?.message ?: verification?.message ?: "UNKNOWN"
        // A receipt is written for both passing and failing exports, so failed attempts stay in
        // the chain of receipts.
        receipt(
            "NATIVE_EVIDENCE_ARCHIVE_EXPORT", "native-evidence-archive",
            "result=${if (committed) "PASS" else "FAIL"}; manifestSignatureValid=${verification?.signatureValid == true}; " +
                "exactBytesMatch=$exact; readBackVerified=${verification?.valid == true}; archiveSha256=${bundle.archiveSha256}; " +
                "manifestPayloadSha256=${bundle.manifestPayloadSha256}; signatureKeyIdSha256=${bundle.signatureKeyIdSha256}; " +
                "chainSequence=${bundle.exportChain.sequence}; chainStatus=${bundle.exportChain.status}; " +
                "segmentCount=${bundle.segmentCount}; segmentBytes=${bundle.segmentBytes}; message=$message"
        )
        exportText.text = "Archive export ${if (committed) "PASS" else "FAIL"}: $message\n" +
            "exact bytes $exact, read back verified ${verification?.valid == true}, chain sequence ${bundle.exportChain.sequence} " +
            "(${bundle.exportChain.status}), SHA-256 ${bundle.archiveSha256}"
        if (committed) "Archive saved and committed to the export chain" else "Archive export failed: $message"
    }

    private fun buildTestBundle() = act {
        val bundle = CurrentTestEvidenceBundleBuilder.build(this)
        // The freshly built JSON is verified again, and the outcome is shown as VERIFIED or NOT
        // VERIFIED.
        val verified = CurrentTestEvidenceBundleBuilder.verify(bundle.json)
        exportText.text = "Current test bundle ${if (verified) "VERIFIED" else "NOT VERIFIED"}, payload SHA-256 ${bundle.payloadSha256}\n" +
            "${bundle.currentEpochGroupedEvents} grouped events, ${bundle.currentEpochConnections} connections, " +
            "${bundle.reviewQueueCount} in review, receipt chain ${bundle.receiptChainVerified}\n${bundle.json}"
        "Current test bundle built"
    }

    /** A session the runtime state still expects, while no service runs it, was lost. */
    private fun reportLostSession() {
        val state = GatekeeperRuntimeState.snapshot(this)
        // A session is lost only when the runtime state still expects one and no service in this
        // process runs it. After a process death the flag starts false, so an expected session is
        // reported here.
        if (!state.expectedActive || GatekeeperVpnService.running) return
        receipt(
            "SERVICE_STATE_LOST", state.packageName ?: "whole-device",
            "sessionId=${state.sessionId}; mode=${state.mode}; startedAt=${state.startedAt}; reason=expected-active-without-running-service"
        )
        // The flag is cleared before the allow-once decisions expire, the same order stopSession
        // uses.
        GatekeeperRuntimeState.clearExpectedActive(this)
        GatekeeperVpnService.expireAllowOnce(this, "service-state-lost")
        messageText.text = "The last session ended without a stop (SERVICE_STATE_LOST)"
    }

    private fun refresh() {
        val state = GatekeeperRuntimeState.snapshot(this)
        val active = state.expectedActive
        // Every configuration view, including all radio buttons, is enabled exactly when no
        // session is expected.
        configurationViews.forEach { it.isEnabled = !active }
        startStopButton.text = if (active) "Stop protection" else "Start protection"

        val consent = ConsentControlStore.snapshot(this)
        consentText.text = consent?.let {
            "${it.decision} for ${it.appLabel} (${it.packageName}); ${it.persistence}; allowOnceActive=${it.allowOnceActive}"
        } ?: "No consent decision (${ConsentControlStore.DEFAULT_POLICY})"
        val rule = DestinationControlStore.snapshot(this)
        destinationText.text = rule?.let { "${it.protocol} ${it.endpoint} for ${it.packageName}: ${it.decision}" }
            ?: "No exact destination"

        val network = NetworkCompatibility.inspect(this)
        statusText.text = buildString {
            appendLine(
                if (active) "RUNNING ${state.mode} for ${state.packageName ?: "whole-device"} (session ${state.sessionId})"
                else "STOPPED" + (state.sessionId?.let { " (last session $it, ${state.mode})" } ?: "")
            )
            appendLine("Network: ${network.evidenceDetail()}")
            if (network.hasDnsCompatibilityWarning) appendLine("WARNING: ${network.warningText()}")
            appendLine("Usage access: ${if (AppVisibilityProbe.hasUsageAccess(this@MainActivity)) "granted" else "not granted"}")
            appendLine("Forward DNS: ${ForwardDnsHealthStore.snapshot(this@MainActivity).summary()}")
            appendLine("Bypass path: ${BypassPathHealthStore.snapshot(this@MainActivity).summary()}")
            appendLine("Session evidence: ${SessionEvidenceStatsStore.snapshot(this@MainActivity)}")
            appendLine("Behaviour novelty: ${BehaviorNoveltyStatsStore.snapshot(this@MainActivity)}")
            appendLine("Behaviour review shadow: ${BehaviorReviewShadowStore.snapshot(this@MainActivity)}")
            append("Behaviour review candidates: ${BehaviorReviewCandidateStore.snapshot(this@MainActivity)}")
        }

        // Events and receipts are read once and shared by the flow, receipt, ECH and review
        // displays below.
        val events = CaptureStore.readEvents(this)
        val receipts = EvidenceReceiptStore.read(this)
        // Keyed by FlowEvidenceKey, so a flow row gains an echOuter note only when a receipt
        // matches its key.
        val ech = EchPresentation.index(receipts)
        // Shows the first SHOWN_ROWS events, in the order the store returns them.
        flowsText.text = if (events.isEmpty()) "No captured flows" else events.take(SHOWN_ROWS).joinToString("\n\n") { event ->
            val endpoints = "${event.localAddress}:${event.localPort} -> ${event.remoteAddress}:${event.remotePort}"
            "${event.appLabel} (${event.packageNames}) ${event.protocol} $endpoints ${event.serviceLabel}\n" +
                "dns=${event.dnsQuestion ?: "-"} identity=${event.identityDomain ?: "-"} (${event.identitySource ?: "-"}) " +
                "action=${event.action} visibility=${event.appVisibility} owner=${event.attributionStatus} " +
                "out=${event.outboundBytesObserved}B in=${event.remoteBytesObserved}B count=${event.count}" +
                (ech[FlowEvidenceKey.fromEvent(event)]?.let { " echOuter=${it.outerServerName}" } ?: "")
        }
        rawText.text = CaptureStore.readRaw(this).take(SHOWN_RAW_CHARS).ifEmpty { "No raw log" }
        // The chain is verified over every receipt, while only the first SHOWN_ROWS are listed.
        receiptsText.text = "Chain ${if (EvidenceReceiptStore.verify(receipts)) "VERIFIED" else "BROKEN"}, ${receipts.size} receipts\n" +
            receipts.take(SHOWN_ROWS).joinToString("\n") { "#${it.sequence} ${Instant.ofEpochMilli(it.timestamp)} ${it.eventType} ${it.subject}: ${it.detail}" }
        reviewText.text = privacyReviewText(privacyReview(events))

        // The selected app drives the declarations and the baseline. With no app, the catalog and
        // comparison get a null package.
        val packageName = selectedApp()?.packageName
        val eligible = DeclarationEvidenceCatalog.contradictionEligibleForPackage(packageName).map { it.id }.toSet()
        val claims = DeclarationEvidenceCatalog.forPackage(packageName)
        val rows = DeclarationComparisonEngine.compare(packageName, events)
        declarationsText.text = buildString {
            if (claims.isEmpty()) appendLine("No declarations for ${packageName ?: "no app"}")
            claims.forEach { claim ->
                appendLine("${claim.id} [${claim.claimType}]${if (claim.id in eligible) " [CONTRADICTION ELIGIBLE]" else ""}: ${claim.sourceName}, effective ${claim.effectiveDate}")
                appendLine("  ${claim.normalizedClaim}")
            }
            rows.take(SHOWN_ROWS).forEach { row ->
                appendLine("${row.domain}: ${row.status} (${row.organization ?: "-"} / ${row.service ?: "-"}, claim ${row.declarationClaimId ?: "-"}) ${row.reason}")
            }
        }.trimEnd()
        // With no app selected, the baseline shows entries for all apps.
        val baseline = if (packageName != null) BehaviorBaselineStore.entriesForApp(this, packageName) else BehaviorBaselineStore.allEntries(this)
        baselineText.text = if (baseline.isEmpty()) "No baseline entries" else baseline.take(SHOWN_ROWS).joinToString("\n") { entry ->
            "${entry.packageName} ${entry.domain}: ${if (BehaviorBaselineStore.isEstablished(entry)) "ESTABLISHED" else "LEARNING"} " +
                "(${entry.observationCount} observations, ${entry.strongestIdentitySource}, background ${entry.backgroundCount})"
        }
    }

    /**
     * Each classifier runs on every event independently, so one event may be counted in more than
     * one of the three groups.
     */
    private fun privacyReview(events: List<FlowEvent>): PrivacyReviewSnapshot {
        val known = groupByService(::KnownReviewGroup, events.mapNotNull { event ->
            ConsentCandidateClassifier.classify(event)?.let { ServiceRow(event, it.organization, it.service, it.category, it.domain, it.identityEvidence) }
        })
        val identified = groupByService(::IdentifiedReviewGroup, events.mapNotNull { event ->
            IdentifiedServiceReviewClassifier.classify(event)?.let { ServiceRow(event, it.organization, it.service, it.category, it.domain, it.identityEvidence) }
        })
        // Unknown rows are grouped by domain context. The organization, service and category are
        // left empty because they are not used.
        val unknown = events.mapNotNull { event ->
            BackgroundEgressReviewClassifier.classify(event)?.let { ServiceRow(event, "", "", "", it.domainContext, it.identityEvidence) }
        }.groupBy { it.domain }.map { (domain, rows) ->
            UnknownReviewGroup(domain, rows.evidence(), rows.size, rows.sumOf { it.event.backgroundOutboundBytesObserved }, rows.maxOf { it.event.lastSeen })
        }
        return PrivacyReviewSnapshot(
            retainedEventRows = events.size,
            known = known,
            identified = identified,
            unknown = unknown,
            knownFlowRows = known.sumOf { it.retainedFlowRows },
            identifiedFlowRows = identified.sumOf { it.retainedFlowRows },
            unknownFlowRows = unknown.sumOf { it.retainedFlowRows },
        )
    }

    /** One classified flow row, before grouping. */
    private class ServiceRow(
        val event: FlowEvent,
        val organization: String,
        val service: String,
        val category: String,
        val domain: String,
        val identityEvidence: String,
    )

    /**
     * Evidence labels are kept distinct and sorted, so the shown order does not depend on event
     * order.
     */
    private fun List<ServiceRow>.evidence() = map { it.identityEvidence }.distinct().sorted()

    /** Groups rows by organization and service into a known or identified review group. */
    private fun <T> groupByService(
        group: (String, String, String, List<String>, List<String>, Int, Long, Long) -> T,
        rows: List<ServiceRow>,
    ): List<T> = rows.groupBy { it.organization to it.service }.values.map { service ->
        group(
            service[0].organization, service[0].service, service[0].category,
            service.map { it.domain }.distinct().sorted(), service.evidence(), service.size,
            service.sumOf { it.event.backgroundOutboundBytesObserved }, service.maxOf { it.event.lastSeen }
        )
    }

    private fun privacyReviewText(review: PrivacyReviewSnapshot): String = buildString {
        appendLine(
            "${review.retainedEventRows} retained flow rows: ${review.knownFlowRows} known, " +
                "${review.identifiedFlowRows} identified, ${review.unknownFlowRows} unknown"
        )
        // Background bytes are shown as a lower bound (">=") because they are summed from observed
        // counts.
        review.known.forEach { appendLine("KNOWN ${it.organization} / ${it.service} [${it.category}]: ${it.domains.joinToString()} (${it.identityEvidence.joinToString()}) rows=${it.retainedFlowRows} background>=${it.backgroundBytesLowerBound}B latest=${Instant.ofEpochMilli(it.latestAt)}") }
        review.identified.forEach { appendLine("IDENTIFIED ${it.organization} / ${it.service} [${it.category}]: ${it.domains.joinToString()} (${it.identityEvidence.joinToString()}) rows=${it.retainedFlowRows} background>=${it.backgroundBytesLowerBound}B latest=${Instant.ofEpochMilli(it.latestAt)}") }
        review.unknown.forEach { appendLine("UNKNOWN ${it.domain} (${it.identityEvidence.joinToString()}) rows=${it.retainedFlowRows} background>=${it.backgroundBytesLowerBound}B latest=${Instant.ofEpochMilli(it.latestAt)}") }
    }.trimEnd()

    private fun section(title: String) {
        column.addView(TextView(this).apply {
            text = title
            textSize = 18f
            setTextColor(Color.rgb(0x1e, 0x6b, 0x52))
            setPadding(0, 32, 0, 8)
        })
    }

    /**
     * Selectable text, added at the current end of the column, so the call order in onCreate is
     * the screen order.
     */
    private fun text(): TextView = TextView(this).apply { setTextIsSelectable(true) }.also { column.addView(it) }

    /**
     * Added to the column as it is created. The click only calls onClick, so locking depends on
     * the caller adding the button to configurationViews.
     */
    private fun button(label: String, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            setOnClickListener { onClick() }
        }.also { column.addView(it) }

    private fun radioGroup(labels: List<String>): RadioGroup =
        RadioGroup(this).apply {
            labels.forEach { label ->
                addView(RadioButton(this@MainActivity).apply { text = label; id = View.generateViewId() }.also { configurationViews += it })
            }
        }.also { column.addView(it) }
}
