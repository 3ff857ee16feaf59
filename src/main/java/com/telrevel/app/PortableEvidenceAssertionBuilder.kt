/*
 * Builds a portable evidence assertion for the selected app from four inputs: declaration catalog
 * rows, captured network flows, declaration comparisons and the evidence receipt chain. build
 * sorts each input into a fixed order and turns every row into a length-prefixed canonical record.
 * It joins the records into one UTF-8 payload and hashes that payload with SHA-256. The payload,
 * hash, counts, a receipt-chain summary and fixed limitation statements are wrapped in indented
 * JSON and returned with summary figures. Record order is always one META record, then sources,
 * claims, flows, comparisons and receipts.
 */
package com.telrevel.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object PortableEvidenceAssertionBuilder {
    const val SCHEMA_VERSION = "gatekeeper-evidence-assertion-v1"
    const val CANONICALIZATION = "Gatekeeper-LP1"

    fun build(context: Context, policy: GatekeeperPolicy): PortableEvidenceAssertion {
        // Sorting by id makes claim record order independent of the order the catalog returns.
        val declarationRows = DeclarationEvidenceCatalog
            .forPackage(policy.packageName)
            .sortedBy { it.id }
        // Only claims that carry build-source evidence contribute here. Rows sharing a sourceUrl
        // collapse to the first one in id order, and the result is re-sorted by URL.
        val sourceRows = declarationRows
            .mapNotNull { it.buildSourceEvidence }
            .distinctBy { it.sourceUrl }
            .sortedBy { it.sourceUrl }
        // Keeps only non-DNS events with outbound bytes above zero and a non-blank identity
        // domain. The seven-key sort makes the same event set always yield the same record order,
        // and so the same hash.
        val flowRows = CaptureStore.readEvents(context)
            .asSequence()
            .filter { it.dnsQuestion == null }
            .filter { it.outboundBytesObserved > 0L }
            .filter { !it.identityDomain.isNullOrBlank() }
            .sortedWith(
                compareBy<FlowEvent>(
                    { it.firstSeen },
                    { it.lastSeen },
                    { it.protocol },
                    { it.localAddress },
                    { it.localPort },
                    { it.remoteAddress },
                    { it.remotePort }
                )
            )
            .toList()
        // Comparison receives the full, unfiltered event list, read from the store a second time.
        // It can therefore reflect events that were dropped from flowRows.
        val comparisonRows = DeclarationComparisonEngine
            .compare(policy.packageName, CaptureStore.readEvents(context))
            .sortedWith(
                compareBy<DeclarationComparisonRow>(
                    { it.lastSeen },
                    { it.domain },
                    { it.status.name }
                )
            )
        // The store's read order is passed to verify unchanged; only the copy used for records is
        // re-sorted ascending by sequence.
        val receiptRowsNewestFirst = EvidenceReceiptStore.read(context)
        val receiptRows = receiptRowsNewestFirst.sortedBy { it.sequence }
        val receiptChainVerified = EvidenceReceiptStore.verify(receiptRowsNewestFirst)

        // The extra slot is for the single META record.
        val records = ArrayList<String>(sourceRows.size + 1 + declarationRows.size + flowRows.size + comparisonRows.size + receiptRows.size)
        // Null package or label becomes "UNKNOWN" so every field is a string. The version,
        // catalogue and ruleset come from the same constants as the subject JSON below.
        records += canonicalRecord(
            "META",
            SCHEMA_VERSION,
            CANONICALIZATION,
            GatekeeperConstants.VERSION,
            DeclarationEvidenceCatalog.CATALOG_VERSION,
            RecipientResolver.RULESET_VERSION,
            policy.packageName ?: "UNKNOWN",
            policy.appLabel ?: "UNKNOWN",
            policy.mode.name,
            "OBSERVATION_ONLY",
            "TRAFFIC_MUTATION_NONE"
        )
        // Missing numeric and hash fields become "UNKNOWN", and the marker values are rendered
        // with toString.
        sourceRows.forEach { row ->
            records += canonicalRecord(
                "DECLARATION_SOURCE",
                row.sourceUrl,
                row.status.name,
                row.checkedAt ?: "UNKNOWN",
                row.buildCommit ?: "UNKNOWN",
                row.httpStatus?.toString() ?: "UNKNOWN",
                row.rawResponseSha256 ?: "UNKNOWN",
                row.canonicalTextSha256 ?: "UNKNOWN",
                row.responseBytes?.toString() ?: "UNKNOWN",
                row.matchedMarkers.toString(),
                row.expectedMarkers.toString(),
                row.limitation
            )
        }
        // A null package becomes "ANY", a missing raw snapshot hash becomes "NOT_CAPTURED", and
        // the boolean is written as one of two labels.
        declarationRows.forEach { row ->
            records += canonicalRecord(
                "DECLARATION_CLAIM",
                row.id,
                row.packageName ?: "ANY",
                row.scope,
                row.sourceName,
                row.sourceUrl,
                row.effectiveDate,
                row.capturedAt,
                row.sourceReviewedAt,
                row.normalizedClaim,
                row.normalizedSourceExcerpt,
                row.claimType,
                row.claimFingerprint,
                row.normalizedSourceExcerptFingerprint,
                row.rawSourceSnapshotSha256 ?: "NOT_CAPTURED",
                row.buildSourceEvidence?.status?.name ?: "NO_BUILD_SOURCE_RECORD",
                row.liveVerificationStatus.name,
                if (row.contradictionEligible) "CONTRADICTION_ELIGIBLE" else "CONTRADICTION_NOT_ELIGIBLE",
                row.evidenceBoundary
            )
        }
        // The earlier filter guarantees identityDomain is non-blank, so orEmpty only satisfies the
        // type. The domain is normalized before it enters the record.
        flowRows.forEach { event ->
            records += canonicalRecord(
                "FLOW",
                event.firstSeen.toString(),
                event.lastSeen.toString(),
                event.protocol,
                event.localAddress,
                event.localPort.toString(),
                event.remoteAddress,
                event.remotePort.toString(),
                BehaviorBaselineStore.normalizeDomain(event.identityDomain.orEmpty()),
                event.identitySource ?: "UNKNOWN",
                event.appVisibility,
                event.visibilitySource,
                event.initialAppVisibility,
                event.initialVisibilitySource,
                event.attributionStatus,
                event.ownerUid?.toString() ?: "UNKNOWN",
                event.ownerUidSource,
                event.backgroundSemantics,
                event.action,
                event.outboundBytesObserved.toString(),
                event.backgroundOutboundBytesObserved.toString(),
                event.count.toString()
            )
        }
        comparisonRows.forEach { row ->
            records += canonicalRecord(
                "COMPARISON",
                row.domain,
                row.identityEvidence,
                row.organization ?: "UNKNOWN",
                row.service ?: "UNKNOWN",
                row.category ?: "UNKNOWN",
                row.status.name,
                row.declarationClaimId ?: "NONE",
                row.reason,
                row.evidenceLimit,
                row.lastSeen.toString()
            )
        }
        // Each receipt carries both previousHash and hash, so the chain links can be checked again
        // from the payload alone.
        receiptRows.forEach { row ->
            records += canonicalRecord(
                "RECEIPT",
                row.sequence.toString(),
                row.timestamp.toString(),
                row.source.name,
                row.eventType,
                row.subject,
                row.detail,
                row.previousHash,
                row.hash
            )
        }

        // Each record is length-prefixed once more when joined into the payload
        val payload = buildString {
            // For example, canonicalRecord("FLOW", "ab") gives "4:FLOW2:ab", which is 10
            // characters, so it is appended as "10:4:FLOW2:ab".
            records.forEach { append(lengthPrefix(it)) }
        }
        // The hash and the reported size both use this byte array, so the size is a UTF-8 byte
        // count, not a character count.
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        // Any change to sorting, field order, null placeholders or literal values changes this
        // hash.
        val assertionHash = sha256(payloadBytes)
        // Both are null when there are no receipts, and then the JSON receipt_chain fields are
        // written as explicit nulls.
        val newestReceipt = receiptRows.maxByOrNull { it.sequence }
        val oldestReceipt = receiptRows.minByOrNull { it.sequence }
        // The object is rendered with two-space indentation as the assertion's final text.
        val json = JSONObject().apply {
            put("schema", SCHEMA_VERSION)
            put("canonicalization", CANONICALIZATION)
            put("hash_algorithm", "SHA-256")
            put("assertion_sha256", assertionHash)
            put("canonical_payload_utf8_bytes", payloadBytes.size)
            put("canonical_payload", payload)
            put("subject", JSONObject().apply {
                put("gatekeeper_version", GatekeeperConstants.VERSION)
                put("selected_package", policy.packageName ?: "UNKNOWN")
                put("selected_app_label", policy.appLabel ?: "UNKNOWN")
                put("mode", policy.mode.name)
                put("declaration_catalog", DeclarationEvidenceCatalog.CATALOG_VERSION)
                put("recipient_ruleset", RecipientResolver.RULESET_VERSION)
            })
            put("counts", JSONObject().apply {
                put("declaration_sources", sourceRows.size)
                put("declaration_claims", declarationRows.size)
                put("flow_records", flowRows.size)
                put("comparison_records", comparisonRows.size)
                put("receipt_records", receiptRows.size)
            })
            put("receipt_chain", JSONObject().apply {
                put("verified", receiptChainVerified)
                // JSONObject.NULL keeps each key present even when there are no receipts, since a
                // plain null would not add the key.
                put("oldest_sequence", oldestReceipt?.sequence ?: JSONObject.NULL)
                put("oldest_previous_hash", oldestReceipt?.previousHash ?: JSONObject.NULL)
                put("newest_sequence", newestReceipt?.sequence ?: JSONObject.NULL)
                put("newest_hash", newestReceipt?.hash ?: JSONObject.NULL)
            })
            put("limitations", JSONArray().apply {
                put("Encrypted payload meaning is not established by network metadata.")
                put("UID ownership does not establish business-purpose origin or browser-code versus webpage-content origin.")
                put("A native outbound write proves local remote-socket egress, not remote receipt or processing.")
                put("ECH outer/public names do not establish the protected actual hostname.")
                put("Declaration build-fetch verification does not equal a retained raw-source snapshot or live on-device verification.")
                put("A POTENTIAL_CONTRADICTION classification, if ever present, is not a legal conclusion.")
            })
            put("traffic_mutation", "NONE")
        }.toString(2)
        // Arguments are positional. The last one is null when no receipts exist.
        return PortableEvidenceAssertion(
            json,
            assertionHash,
            payloadBytes.size,
            flowRows.size,
            comparisonRows.size,
            receiptRows.size,
            receiptChainVerified,
            newestReceipt?.sequence
        )
    }

    /**
     * The type tag is prefixed the same way as the values, and an empty value becomes "0:", so
     * record boundaries stay unambiguous.
     */
    private fun canonicalRecord(type: String, vararg values: String): String = buildString {
        append(lengthPrefix(type))
        values.forEach { append(lengthPrefix(it)) }
    }

    // Writes a field as "<UTF-8 byte length>:<value>"
    private fun lengthPrefix(value: String): String {
        // The prefix counts UTF-8 bytes, so "é" becomes "2:é" even though it is one character.
        val bytes = value.toByteArray(Charsets.UTF_8).size
        return "$bytes:$value"
    }

    /**
     * The result is lowercase hex, two digits per byte, 64 characters in all. Formatting a Byte
     * with %02x shows a negative byte as its unsigned value, so -1 becomes "ff".
     */
    private fun sha256(bytes: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
