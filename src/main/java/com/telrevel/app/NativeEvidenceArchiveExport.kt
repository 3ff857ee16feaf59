/*
 * Packages pending native evidence segments into a signed ZIP archive, and checks such archives
 * back. build gathers the segments, producer identity and an export-chain record. It hashes a JSON
 * payload describing them, has that hash signed, and writes a manifest entry plus one entry per
 * segment. It then runs verify on its own bytes before returning a bundle. verify reads at most
 * three entries and recomputes the payload hash; it then checks fixed policy fields, the
 * signature, chain key continuity and each segment's name, size and digest. Any failure becomes a
 * result whose handoffState holds the reason, so build's values must match what verify demands.
 */
package com.telrevel.app

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object NativeEvidenceArchiveExport {
    /**
     * Whole-archive ceiling, enforced both after build writes the ZIP and before verify reads it:
     * 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    private const val MAX_ARCHIVE_BYTES = 32 * 1024 * 1024
    /**
     * Per-entry ceiling applied while verify inflates each entry, so a small compressed entry
     * cannot expand past 16,777,216 bytes in memory.
     */
    private const val MAX_ENTRY_BYTES = 16 * 1024 * 1024
    /**
     * One manifest plus at most two segments; this matches build's limit of two segments and
     * verify's segment_count range of 1 until 3.
     */
    private const val MAX_ZIP_ENTRIES = 3

    const val SCHEMA = "gatekeeper-native-evidence-archive-v3"
    const val EXPORT_TRANSPORT = "ANDROID_STORAGE_ACCESS_FRAMEWORK"
    const val EXPORT_MODE = "USER_INITIATED_DOCUMENT"
    const val MANIFEST_ENTRY = "manifest.json"

    /**
     * Every require here throws IllegalArgumentException with a short code, so the caller gets an
     * exception rather than a partial bundle. Each segment's fileName must fit segmentEntryName,
     * or the self-check at the end rejects the archive.
     */
    fun build(context: Context): NativeEvidenceArchiveExportBundle {
        val segments = NativeEvidenceArchiveHandoff.verifiedExportSnapshot(context)
        // An empty snapshot fails with NO_PENDING_SEGMENTS, and more than two fails with
        // PENDING_SEGMENT_BOUND_EXCEEDED, keeping the archive within MAX_ZIP_ENTRIES.
        require(segments.isNotEmpty()) { "NO_PENDING_SEGMENTS" }
        require(segments.size <= 2) {
            "PENDING_SEGMENT_BOUND_EXCEEDED"
        }
        // Summed as Long and stored in the payload; verify recomputes the same total from the
        // actual entry bytes and compares it.
        val segmentBytes = segments.sumOf { it.bytes.size.toLong() }
        val producerIdentity =
            NativeEvidenceArchiveProducerIdentityEvidence.observe(context)
        val exportChain = NativeEvidenceArchiveChainStore.prepare(context)
        // The timestamp sits inside the payload, so two exports of identical segments still differ
        // in payload hash and signature.
        val generatedAt = Instant.now().toString()
        val payload = JSONObject()
            .put("generated_at", generatedAt)
            .put("gatekeeper_version", GatekeeperConstants.VERSION)
            .put("export_mode", EXPORT_MODE)
            .put("export_transport", EXPORT_TRANSPORT)
            .put("source_directory_visibility", "APP_PRIVATE_ONLY")
            .put("archive_provider", "NONE")
            .put("cloud_account_required", false)
            .put("source_segments_retained", true)
            .put("forwarding_path_changed", false)
            .put("segment_count", segments.size)
            .put("segment_bytes", segmentBytes)
            .put(
                "segments",
                JSONArray().apply {
                    // Each row's entry_name repeats the exact ZIP path used when the entries are
                    // written below; verify looks bytes up by this string.
                    segments.forEach { segment ->
                        put(
                            JSONObject()
                                .put("entry_name", "segments/${segment.fileName}")
                                .put("sequence", segment.sequence)
                                .put("sealed_at_epoch_ms", segment.sealedAtEpochMs)
                                .put("bytes", segment.bytes.size)
                                .put("sha256", segment.sha256)
                        )
                    }
                }
            )
            .put(
                "producer_identity",
                NativeEvidenceArchiveProducerIdentityEvidence.toJson(producerIdentity)
            )
            .put("export_chain", NativeEvidenceArchiveChainStore.toJson(exportChain))
            .put("manifest_authentication", "DEVICE_KEY_SIGNATURE_WITH_APP_DATA_SCOPED_CONTINUITY")
            .put("producer_identity_binding", "INCLUDED_IN_SIGNED_MANIFEST_PAYLOAD_SHA256")
            .put("export_chain_binding", "INCLUDED_IN_SIGNED_MANIFEST_PAYLOAD_SHA256")
            .put(
                "evidence_boundary",
                "Raw native forwarding metadata is exported without decrypting application payloads or proving semantic remote processing."
            )
            .put(
                "signature_limitation",
                "The signature proves possession of Gatekeeper's app-install key and app-data-scoped key continuity; hardware backing, remote attestation, user identity, and manufacturer-certified device identity are not established."
            )
            .put(
                "producer_identity_limitation",
                "Installed package, signer certificate, and APK bytes are observed locally. CI build context is compiled metadata that can be cross-checked against the CI build manifest but is not remote attestation."
            )
            .put(
                "export_chain_limitation",
                "Archive-chain continuity is app-data-scoped and must be checked against retained predecessor archives. Clearing app data or uninstalling Gatekeeper removes the local chain head; this is not an externally anchored transparency log."
            )
        // Hashes the compact form of the payload; the manifest below is serialized with
        // indentation, so verify must re-serialize the parsed payload rather than hash raw file
        // bytes.
        val manifestPayloadSha256 = sha256(
            payload.toString().toByteArray(Charsets.UTF_8)
        )
        // Only the payload digest, schema and version are passed to the signer, so producer
        // identity and chain data are covered through that digest.
        val signature = NativeEvidenceArchiveManifestSigner.sign(
            context = context,
            manifestPayloadSha256 = manifestPayloadSha256,
            archiveSchema = SCHEMA,
            gatekeeperVersion = GatekeeperConstants.VERSION
        )
        // A failed signature stops the export before any ZIP is written, with the signer's message
        // appended to the code.
        require(signature.valid) { "MANIFEST_SIGNATURE_FAILED:${signature.message}" }
        // When the chain links to a predecessor, the predecessor's signing key id must equal the
        // current one; a changed key aborts the export instead of producing a broken link.
        if (exportChain.status == "LINKED") {
            require(
                exportChain.previousSignatureKeyIdSha256 ==
                    signature.keyIdSha256
            ) {
                "ARCHIVE_CHAIN_SIGNATURE_KEY_CHANGED"
            }
        }
        // Manifest layout: schema, hash algorithm, declared payload hash, the payload itself and
        // the signature object, pretty-printed with two-space indentation.
        val manifest = JSONObject()
            .put("schema", SCHEMA)
            .put("hash_algorithm", "SHA-256")
            .put("manifest_payload_sha256", manifestPayloadSha256)
            .put("payload", payload)
            .put("manifest_signature", JSONObject(signature.json))
            .toString(2)
            .toByteArray(Charsets.UTF_8)

        val output = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the central directory, so output holds a
        // complete archive only after this block.
        ZipOutputStream(output).use { zip ->
            zip.writeEntry(MANIFEST_ENTRY, manifest)
            segments.forEach { segment ->
                zip.writeEntry("segments/${segment.fileName}", segment.bytes)
            }
        }
        val archiveBytes = output.toByteArray()
        // Rejects an archive that came out empty or larger than MAX_ARCHIVE_BYTES; two segments
        // near the 16 MiB entry limit plus a manifest can exceed 32 MiB.
        require(archiveBytes.isNotEmpty() && archiveBytes.size <= MAX_ARCHIVE_BYTES) {
            "ARCHIVE_SIZE_OUT_OF_BOUNDS"
        }
        // The freshly built bytes go through the same verify that a reader would use. Any mismatch
        // between build's output and verify's rules fails here instead of producing an archive
        // that cannot be checked later.
        val verification = verify(archiveBytes)
        require(verification.valid) { "ARCHIVE_PRECHECK_FAILED:${verification.message}" }
        require(verification.signatureValid) { "ARCHIVE_SIGNATURE_PRECHECK_FAILED" }
        require(verification.exportChainValid) { "ARCHIVE_CHAIN_PRECHECK_FAILED" }
        val sessionId = GatekeeperRuntimeState.snapshot(context).sessionId ?: "no-session"
        // Any character outside letters, digits, dot, underscore and hyphen becomes a hyphen, e.g.
        // "ab:1/2" becomes "ab-1-2", so the suggested file name has no path separators.
        val safeSessionId = sessionId.replace(Regex("[^A-Za-z0-9._-]"), "-")
        return NativeEvidenceArchiveExportBundle(
            zipBytes = archiveBytes,
            archiveSha256 = sha256(archiveBytes),
            manifestPayloadSha256 = manifestPayloadSha256,
            exportChain = exportChain,
            segmentCount = segments.size,
            segmentBytes = segmentBytes,
            suggestedFileName = "Gatekeeper-v0.6.11-" +
                "native-evidence-$safeSessionId.zip",
            signatureKeyIdSha256 = signature.keyIdSha256,
            signatureContinuityStatus = signature.continuityStatus,
            producerInstalledBaseApkSha256 =
                producerIdentity.installedBaseApkSha256,
            producerSigningCertificateSha256 =
                producerIdentity.signingCertificateSha256,
            producerCiSourceCommitSha =
                producerIdentity.ciSourceCommitSha,
            producerCiWorkflowRunId =
                producerIdentity.ciWorkflowRunId
        )
    }

    /**
     * The archive digest is taken before the try, so even a failing result reports which bytes
     * were examined.
     */
    fun verify(zipBytes: ByteArray): NativeEvidenceArchiveExportVerification {
        val archiveSha256 = sha256(zipBytes)
        // Every require, error, check and JSON lookup failure inside is caught at the end and
        // turned into fail with its message as handoffState.
        return try {
            require(zipBytes.isNotEmpty() && zipBytes.size <= MAX_ARCHIVE_BYTES) {
                "ARCHIVE_SIZE_OUT_OF_BOUNDS"
            }
            val entries = linkedMapOf<String, ByteArray>()
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zip ->
                while (true) {
                    // nextEntry returns null after the last entry, which ends the loop.
                    val entry = zip.nextEntry ?: break
                    require(!entry.isDirectory) { "DIRECTORY_ENTRY_NOT_ALLOWED" }
                    require(!entries.containsKey(entry.name)) { "DUPLICATE_ENTRY" }
                    // Checked before reading the entry's data, so a fourth entry is rejected
                    // without inflating it.
                    require(entries.size < MAX_ZIP_ENTRIES) { "TOO_MANY_ENTRIES" }
                    entries[entry.name] = zip.readBounded(MAX_ENTRY_BYTES)
                    zip.closeEntry()
                }
            }
            val manifestBytes = entries[MANIFEST_ENTRY] ?: error("MANIFEST_MISSING")
            val manifestText = String(manifestBytes, Charsets.UTF_8)
            // Decoding and re-encoding must reproduce the exact bytes; malformed UTF-8 would be
            // replaced during decoding and so fails this comparison.
            require(manifestText.toByteArray(Charsets.UTF_8).contentEquals(manifestBytes)) {
                "MANIFEST_NOT_STABLE_UTF8"
            }
            val manifest = JSONObject(manifestText)
            require(manifest.getString("schema") == SCHEMA) { "SCHEMA_MISMATCH" }
            require(manifest.getString("hash_algorithm") == "SHA-256") {
                "HASH_ALGORITHM_MISMATCH"
            }
            val payload = manifest.getJSONObject("payload")
            val declaredManifestSha256 = manifest.getString("manifest_payload_sha256")
            // Recomputed from the parsed payload's compact serialization, matching how build
            // computed the declared value.
            val actualManifestSha256 = sha256(
                payload.toString().toByteArray(Charsets.UTF_8)
            )
            require(declaredManifestSha256 == actualManifestSha256) { "MANIFEST_HASH_MISMATCH" }

            // These equality checks require the fixed policy values build writes; an archive from
            // a different version string or mode fails with the matching code.
            require(payload.getString("gatekeeper_version") == GatekeeperConstants.VERSION) {
                "VERSION_MISMATCH"
            }
            require(payload.getString("export_mode") == EXPORT_MODE) {
                "EXPORT_MODE_MISMATCH"
            }
            require(payload.getString("export_transport") == EXPORT_TRANSPORT) {
                "EXPORT_TRANSPORT_MISMATCH"
            }
            require(
                payload.getString("source_directory_visibility") ==
                    "APP_PRIVATE_ONLY"
            ) {
                "SOURCE_VISIBILITY_MISMATCH"
            }
            require(payload.getString("archive_provider") == "NONE") {
                "UNEXPECTED_ARCHIVE_PROVIDER"
            }
            require(!payload.getBoolean("cloud_account_required")) {
                "UNEXPECTED_CLOUD_ACCOUNT_REQUIREMENT"
            }
            require(payload.getBoolean("source_segments_retained")) {
                "SOURCE_RETENTION_MISMATCH"
            }
            require(!payload.getBoolean("forwarding_path_changed")) {
                "FORWARDING_PATH_CHANGED"
            }
            require(
                payload.getString("manifest_authentication") ==
                    "DEVICE_KEY_SIGNATURE_WITH_APP_DATA_SCOPED_CONTINUITY"
            ) { "MANIFEST_AUTHENTICATION_MISMATCH" }
            require(
                payload.getString("producer_identity_binding") ==
                    "INCLUDED_IN_SIGNED_MANIFEST_PAYLOAD_SHA256"
            ) { "PRODUCER_IDENTITY_BINDING_MISMATCH" }
            require(
                payload.getString("export_chain_binding") ==
                    "INCLUDED_IN_SIGNED_MANIFEST_PAYLOAD_SHA256"
            ) { "EXPORT_CHAIN_BINDING_MISMATCH" }
            require(payload.has("producer_identity") && !payload.isNull("producer_identity")) {
                "PRODUCER_IDENTITY_MISSING"
            }
            // A fromJson failure returns at once from verify with the prefix
            // PRODUCER_IDENTITY_INVALID, so the reader can tell it apart from the bare codes
            // caught at the end.
            val producerIdentity = try {
                NativeEvidenceArchiveProducerIdentityEvidence.fromJson(
                    payload.getJSONObject("producer_identity")
                )
            } catch (error: Throwable) {
                return fail(archiveSha256, "PRODUCER_IDENTITY_INVALID:${error.message ?: error.javaClass.simpleName}")
            }
            require(payload.has("export_chain") && !payload.isNull("export_chain")) {
                "EXPORT_CHAIN_MISSING"
            }
            // As with producer identity, a fromJson failure here returns early with the prefix
            // EXPORT_CHAIN_INVALID.
            val exportChain = try {
                NativeEvidenceArchiveChainStore.fromJson(
                    payload.getJSONObject("export_chain")
                )
            } catch (error: Throwable) {
                return fail(
                    archiveSha256,
                    "EXPORT_CHAIN_INVALID:${error.message ?: error.javaClass.simpleName}"
                )
            }
            require(manifest.has("manifest_signature") && !manifest.isNull("manifest_signature")) {
                "MANIFEST_SIGNATURE_MISSING"
            }
            // Verification uses the recomputed hash, not the declared one; the two are already
            // known to be equal at this point.
            val signature = NativeEvidenceArchiveManifestSigner.verify(
                manifestPayloadSha256 = actualManifestSha256,
                archiveSchema = SCHEMA,
                gatekeeperVersion = GatekeeperConstants.VERSION,
                signatureJson = manifest.getJSONObject("manifest_signature").toString()
            )
            require(signature.valid) { "MANIFEST_SIGNATURE_INVALID:${signature.message}" }
            // Same key-continuity rule build enforces, applied on the reading side with its own
            // error code.
            if (exportChain.status == "LINKED") {
                require(
                    exportChain.previousSignatureKeyIdSha256 ==
                        signature.keyIdSha256
                ) {
                    "EXPORT_CHAIN_SIGNATURE_KEY_MISMATCH"
                }
            }

            val rows = payload.getJSONArray("segments")
            val segmentCount = payload.getInt("segment_count")
            // segment_count must be 1 or 2, i.e. 1 until MAX_ZIP_ENTRIES.
            require(segmentCount in 1 until MAX_ZIP_ENTRIES) {
                "SEGMENT_COUNT_OUT_OF_BOUNDS"
            }
            // The archive must contain exactly one entry per row plus the manifest. Together with
            // unique row names and each row's entry being present, this means the archive holds no
            // extra entries.
            require(rows.length() == segmentCount && entries.size == segmentCount + 1) {
                "SEGMENT_ENTRY_COUNT_MISMATCH"
            }
            var observedSegmentBytes = 0L
            val seenNames = linkedSetOf<String>()
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val entryName = row.getString("entry_name")
                require(seenNames.add(entryName)) { "DUPLICATE_SEGMENT_MANIFEST_ENTRY" }
                // The file name encodes sequence, sealing time and lowercase digest, e.g.
                // "segments/segment-12-5000-<64 hex>.sealed" gives groups "12", "5000" and the hex
                // digest. Each is compared with its row field below.
                val match = segmentEntryName.matchEntire(entryName)
                    ?: error("INVALID_SEGMENT_ENTRY_NAME")
                require(match.groupValues[1].toLong() == row.getLong("sequence")) {
                    "SEGMENT_SEQUENCE_MISMATCH"
                }
                require(match.groupValues[2].toLong() == row.getLong("sealed_at_epoch_ms")) {
                    "SEGMENT_TIMESTAMP_MISMATCH"
                }
                val expectedSha256 = row.getString("sha256")
                require(match.groupValues[3] == expectedSha256) { "SEGMENT_NAME_HASH_MISMATCH" }
                // The name is looked up in the entries read from the ZIP, so a row pointing to an
                // absent entry fails here.
                val bytes = entries[entryName] ?: error("SEGMENT_BYTES_MISSING")
                require(bytes.size.toLong() == row.getLong("bytes")) {
                    "SEGMENT_SIZE_MISMATCH"
                }
                // The digest of the actual inflated bytes must equal the row's sha256, which
                // already matched the file name.
                require(sha256(bytes) == expectedSha256) {
                    "SEGMENT_HASH_MISMATCH"
                }
                observedSegmentBytes += bytes.size.toLong()
            }
            // The running total of the actual entry sizes must equal the declared segment_bytes.
            require(observedSegmentBytes == payload.getLong("segment_bytes")) {
                "TOTAL_SEGMENT_BYTES_MISMATCH"
            }
            // Only reached after every check passes; the segment count and byte total come from
            // what was observed in the archive.
            NativeEvidenceArchiveExportVerification(
                valid = true,
                message = "PASS",
                archiveSha256 = archiveSha256,
                manifestPayloadSha256 = actualManifestSha256,
                segmentCount = segmentCount,
                segmentBytes = observedSegmentBytes,
                exportChainValid = true,
                exportChainSequence = exportChain.sequence,
                exportChainStatus = exportChain.status,
                exportChainPredecessorSource = exportChain.predecessorSource,
                exportChainPreviousArchiveSha256 = exportChain.previousArchiveSha256,
                exportChainPreviousManifestPayloadSha256 =
                    exportChain.previousManifestPayloadSha256,
                signatureValid = true,
                signatureKeyIdSha256 = signature.keyIdSha256,
                signatureContinuityStatus = signature.continuityStatus,
                producerIdentityValid = true,
                producerInstalledBaseApkSha256 =
                    producerIdentity.installedBaseApkSha256,
                producerSigningCertificateSha256 =
                    producerIdentity.signingCertificateSha256,
                producerCiSourceCommitSha =
                    producerIdentity.ciSourceCommitSha,
                producerCiWorkflowRunId =
                    producerIdentity.ciWorkflowRunId
            )
        } catch (error: Throwable) {
            fail(archiveSha256, error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Builds the failure result: valid and the validity flags are false, counts are zero, and text
     * fields hold "UNKNOWN". The previous-archive hashes are null, and message carries the
     * reason.
     */
    private fun fail(archiveSha256: String, message: String): NativeEvidenceArchiveExportVerification {
        return NativeEvidenceArchiveExportVerification(
            valid = false,
            message = message,
            archiveSha256 = archiveSha256,
            manifestPayloadSha256 = "UNKNOWN",
            segmentCount = 0,
            segmentBytes = 0,
            exportChainValid = false,
            exportChainSequence = 0L,
            exportChainStatus = "UNKNOWN",
            exportChainPredecessorSource = "UNKNOWN",
            exportChainPreviousArchiveSha256 = null,
            exportChainPreviousManifestPayloadSha256 = null,
            signatureValid = false,
            signatureKeyIdSha256 = "UNKNOWN",
            signatureContinuityStatus = "UNKNOWN",
            producerIdentityValid = false,
            producerInstalledBaseApkSha256 = "UNKNOWN",
            producerSigningCertificateSha256 = "UNKNOWN",
            producerCiSourceCommitSha = "UNKNOWN",
            producerCiWorkflowRunId = 0L
        )
    }

    private fun ZipOutputStream.writeEntry(name: String, bytes: ByteArray) {
        // Setting the entry time to 0 keeps entry timestamps the same across exports instead of
        // taking the current clock.
        val entry = ZipEntry(name).apply { time = 0L }
        putNextEntry(entry)
        write(bytes)
        closeEntry()
    }

    /**
     * Reads the current entry until end of stream, at most maxBytes in 64 KiB chunks. For example,
     * with a limit of 16,777,216, a chunk that would bring the total past it throws
     * ZIP_ENTRY_TOO_LARGE via check.
     */
    private fun ZipInputStream.readBounded(maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // A zero-byte read carries no data and is retried instead of being treated as end of
            // entry.
            if (read == 0) continue
            check(output.size() + read <= maxBytes) { "ZIP_ENTRY_TOO_LARGE" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    // Lowercase hex SHA-256 digest.
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Anchored by matchEntire, so the whole entry name must fit. The digest group allows only 64
     * lowercase hex characters, the same form the sha256 helper produces.
     */
    private val segmentEntryName = Regex(
        pattern = "segments/segment-(\\d+)-(\\d+)-([0-9a-f]{64})\\.sealed"
    )
}
