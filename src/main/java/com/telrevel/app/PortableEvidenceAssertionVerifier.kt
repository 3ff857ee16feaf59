/*
 * Checks a JSON evidence assertion: fixed header fields, the SHA-256 of the embedded canonical
 * payload, and the subject, counts and receipt-chain summary, which must agree with records parsed
 * out of that payload. verify wraps verifyOrThrow, which runs the checks in order and stops at the
 * first failed require. parseSequence runs twice. It first splits the payload bytes into records,
 * then splits each record into fields. decodeUtf8 then turns each field into a string, rejecting
 * bytes that do not survive a UTF-8 round trip.
 */
package com.telrevel.app

import java.security.MessageDigest
import org.json.JSONObject

object PortableEvidenceAssertionVerifier {
    fun verify(json: String): PortableAssertionVerification {
        return try {
            verifyOrThrow(json)
        } catch (error: Throwable) {
            PortableAssertionVerification(
                valid = false,
                message = error.message ?: error.javaClass.simpleName,
                declaredSha256 = "UNKNOWN",
                computedSha256 = "UNKNOWN",
                canonicalPayloadBytes = 0,
                flowRecords = 0,
                comparisonRecords = 0,
                receiptRecords = 0,
                receiptChainVerified = false
            )
        }
    }

    private fun verifyOrThrow(json: String): PortableAssertionVerification {
        val root = JSONObject(json)
        requireEqual(root.getString("schema"), "gatekeeper-evidence-assertion-v1", "schema")
        requireEqual(root.getString("canonicalization"), "Gatekeeper-LP1", "canonicalization")
        requireEqual(root.getString("hash_algorithm"), "SHA-256", "hash_algorithm")
        requireEqual(root.getString("traffic_mutation"), "NONE", "traffic_mutation")

        val payloadText = root.getString("canonical_payload")
        val payloadBytes = payloadText.toByteArray(Charsets.UTF_8)
        // The length is counted in UTF-8 bytes, not characters, so a payload of "é" must declare
        // 2.
        requireEqual(payloadBytes.size, root.getInt("canonical_payload_utf8_bytes"), "canonical_payload_utf8_bytes")
        val declaredDigest = root.getString("assertion_sha256")
        val recomputedDigest = sha256(payloadBytes)
        // sha256 yields lowercase hex, so a declared digest in uppercase fails here even if the
        // bytes match.
        requireEqual(recomputedDigest, declaredDigest, "assertion_sha256")

        // Each record is itself a length-prefixed field list, so "9:4:META1:x" yields one record
        // whose fields are ["META", "x"].
        val records = parseSequence(payloadBytes, "canonical_payload").mapIndexed { index, value ->
            parseSequence(value, "record[$index]").mapIndexed { fieldIndex, field ->
                decodeUtf8(field, "record[$index] field[$fieldIndex]")
            }
        }
        require(records.isNotEmpty()) { "canonical_payload: no records" }
        val meta = records.first()
        // META layout: index 0 is the type tag, 1–2 schema and canonicalization, 3–8 the subject
        // values checked below, 9 observation mode, 10 traffic mutation.
        require(meta.size == 11 && meta[0] == "META") { "META record: wrong field count or type" }
        requireEqual(meta[1], "gatekeeper-evidence-assertion-v1", "META schema")
        requireEqual(meta[2], "Gatekeeper-LP1", "META canonicalization")
        requireEqual(meta[9], "OBSERVATION_ONLY", "META observation mode")
        requireEqual(meta[10], "TRAFFIC_MUTATION_NONE", "META traffic mutation")

        val subject = root.getJSONObject("subject")
        requireEqual(subject.getString("gatekeeper_version"), meta[3], "subject.gatekeeper_version")
        requireEqual(subject.getString("declaration_catalog"), meta[4], "subject.declaration_catalog")
        requireEqual(subject.getString("recipient_ruleset"), meta[5], "subject.recipient_ruleset")
        // A missing or null JSON value becomes "UNKNOWN", so META must hold that literal text for
        // these two fields.
        requireEqual(subject.jsonStringOrUnknown("selected_package"), meta[6], "subject.selected_package")
        requireEqual(subject.jsonStringOrUnknown("selected_app_label"), meta[7], "subject.selected_app_label")
        requireEqual(subject.getString("mode"), meta[8], "subject.mode")

        // Records are counted by their first field. Only the five types below are compared, and an
        // empty record ("0:") throws here on it[0].
        val counts = records.groupingBy { it[0] }.eachCount()
        val jsonCounts = root.getJSONObject("counts")
        requireEqual(jsonCounts.getInt("declaration_sources"), counts["DECLARATION_SOURCE"] ?: 0, "counts.declaration_sources")
        requireEqual(jsonCounts.getInt("declaration_claims"), counts["DECLARATION_CLAIM"] ?: 0, "counts.declaration_claims")
        requireEqual(jsonCounts.getInt("flow_records"), counts["FLOW"] ?: 0, "counts.flow_records")
        requireEqual(jsonCounts.getInt("comparison_records"), counts["COMPARISON"] ?: 0, "counts.comparison_records")
        requireEqual(jsonCounts.getInt("receipt_records"), counts["RECEIPT"] ?: 0, "counts.receipt_records")

        // These variables carry state between loop steps: the prior receipt's hash for linkage,
        // and the first and last receipts for the summary check below.
        var previous: String? = null
        var chainVerified = true
        var oldestSequence: Long? = null
        var oldestPrevious: String? = null
        var newestSequence: Long? = null
        var newestHash: String? = null
        val receipts = records.filter { it[0] == "RECEIPT" }
        receipts.forEachIndexed { index, receipt ->
            require(receipt.size == 9) { "RECEIPT[$index]: expected 9 fields, got ${receipt.size}" }
            // A non-numeric sequence throws NumberFormatException and makes the whole result
            // invalid.
            val sequence = receipt[1].toLong()
            // The creation time must be numeric, but is hashed exactly as written.
            receipt[2].toLong()
            val eventType = receipt[3]
            val source = receipt[4]
            val target = receipt[5]
            val detail = receipt[6]
            val previousHash = receipt[7]
            val hash = receipt[8]
            // The first receipt's previous hash is not checked against anything. It is only
            // reported as oldest_previous_hash.
            if (index > 0 && previousHash != previous) chainVerified = false
            // The preimage uses the parsed sequence, so "007" hashes as "7", while the time keeps
            // its original text. Example: 1, "100", A, s, t, d, p hashes "1|100|A|s|t|d|p".
            val expectedHash = listOf(sequence.toString(), receipt[2], eventType, source, target, detail, previousHash)
                .joinToString("|")
                .toByteArray(Charsets.UTF_8)
                .let(::sha256)
            // Chain breaks do not throw. They clear chainVerified, which only has to match the
            // declared "verified" flag, so an honestly declared broken chain still passes.
            if (expectedHash != hash) chainVerified = false
            if (index == 0) {
                oldestSequence = sequence
                oldestPrevious = previousHash
            }
            newestSequence = sequence
            newestHash = hash
            previous = hash
        }
        val chain = root.getJSONObject("receipt_chain")
        requireEqual(chain.getBoolean("verified"), chainVerified, "receipt_chain.verified")
        // With no receipts, every summary field must be null or absent. isNull is true for both.
        if (receipts.isEmpty()) {
            require(chain.isNull("oldest_sequence")) { "receipt_chain.oldest_sequence must be null" }
            require(chain.isNull("oldest_previous_hash")) { "receipt_chain.oldest_previous_hash must be null" }
            require(chain.isNull("newest_sequence")) { "receipt_chain.newest_sequence must be null" }
            require(chain.isNull("newest_hash")) { "receipt_chain.newest_hash must be null" }
        } else {
            requireEqual(chain.getLong("oldest_sequence"), oldestSequence, "receipt_chain.oldest_sequence")
            requireEqual(chain.getString("oldest_previous_hash"), oldestPrevious, "receipt_chain.oldest_previous_hash")
            requireEqual(chain.getLong("newest_sequence"), newestSequence, "receipt_chain.newest_sequence")
            requireEqual(chain.getString("newest_hash"), newestHash, "receipt_chain.newest_hash")
        }

        return PortableAssertionVerification(
            valid = true,
            message = "PASS",
            declaredSha256 = declaredDigest,
            computedSha256 = recomputedDigest,
            canonicalPayloadBytes = payloadBytes.size,
            flowRecords = counts["FLOW"] ?: 0,
            comparisonRecords = counts["COMPARISON"] ?: 0,
            receiptRecords = counts["RECEIPT"] ?: 0,
            receiptChainVerified = chainVerified
        )
    }

    // Splits a sequence of "<decimal byte length>:<bytes>" entries.
    private fun parseSequence(raw: ByteArray, label: String): List<ByteArray> {
        val values = ArrayList<ByteArray>()
        var offset = 0
        while (offset < raw.size) {
            // A linear scan finds the next colon. Empty input skips the loop and returns an empty
            // list.
            val colon = (offset until raw.size).firstOrNull { raw[it] == ':'.code.toByte() }
                ?: throw IllegalArgumentException("$label: missing ':' after byte offset $offset")
            val lengthText = String(raw, offset, colon - offset, Charsets.US_ASCII)
            // Leading zeros are accepted ("007:"). A digit string beyond Int range passes this
            // check but fails in toInt.
            require(lengthText.isNotEmpty() && lengthText.all(Char::isDigit)) {
                "$label: invalid byte length at offset $offset"
            }
            val length = lengthText.toInt()
            val start = colon + 1
            // A zero length ("0:") adds an empty array and moves the offset to just past the
            // colon.
            val end = start + length
            require(end <= raw.size) {
                "$label: declared $length bytes at offset $offset, only ${raw.size - start} remain"
            }
            values += raw.copyOfRange(start, end)
            offset = end
        }
        return values
    }

    private fun decodeUtf8(raw: ByteArray, label: String): String {
        val decoded = String(raw, Charsets.UTF_8)
        // Malformed bytes decode to replacement characters, so re-encoding gives different bytes
        // and the field is rejected.
        require(decoded.toByteArray(Charsets.UTF_8).contentEquals(raw)) { "$label: invalid UTF-8" }
        return decoded
    }

    private fun JSONObject.jsonStringOrUnknown(key: String): String =
        if (isNull(key)) "UNKNOWN" else getString(key)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun requireEqual(actual: Any?, expected: Any?, label: String) {
        // Uses equals, so values must share a type: Int 3 never equals Long 3.
        require(actual == expected) { "$label: expected $expected, got $actual" }
    }
}
