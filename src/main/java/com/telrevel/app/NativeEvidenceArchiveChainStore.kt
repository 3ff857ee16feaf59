/*
 * Keeps a numbered chain of native evidence archive exports in app-private SharedPreferences,
 * where each link records the archive, manifest and signature-key hashes of the export before it.
 * prepare reads the stored state and builds the next link without writing anything. The link goes
 * out with an export through toJson/fromJson, and commitSuccessfulExport then checks the link
 * again against freshly read state and stores the new export's hashes under the next sequence. If
 * nothing has been committed yet, the first link is built from a matching entry in the receipt
 * history, or failing that as a genesis link. snapshot reports half-written state as invalid, and
 * invalid state makes both prepare and commit throw.
 */
package com.telrevel.app

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONObject

object NativeEvidenceArchiveChainStore {
    /**
     * validate compares these three values literally, so changing any of them makes every link
     * serialized under the old values fail to load.
     */
    const val SCHEMA = "gatekeeper-native-evidence-archive-chain-v1"
    const val SCOPE = "APP_DATA_SCOPED_MONOTONIC_EXPORT_LINKAGE"
    const val COMMIT_POLICY = "ADVANCE_ONLY_AFTER_EXACT_READBACK_AND_FULL_VERIFICATION"
    const val STATUS_GENESIS = "GENESIS"
    const val STATUS_LINKED = "LINKED"
    const val PREDECESSOR_NONE = "NONE"
    const val PREDECESSOR_VERIFIED_RECEIPT = "VERIFIED_EXPORT_RECEIPT_MIGRATION"
    const val PREDECESSOR_COMMITTED_STATE = "COMMITTED_APP_PRIVATE_STATE"

    /**
     * The five keys below are always written together in one editor commit, and snapshot treats
     * the presence of only some of them as corrupt state.
     */
    private const val PREFS_NAME = "gatekeeper-native-evidence-archive-chain-v1"
    private const val KEY_SEQUENCE = "last_committed_sequence"
    private const val KEY_ARCHIVE_SHA256 = "last_archive_sha256"
    private const val KEY_MANIFEST_SHA256 = "last_manifest_payload_sha256"
    private const val KEY_SIGNATURE_KEY_ID = "last_signature_key_id_sha256"
    private const val KEY_COMMITTED_AT = "last_committed_at_epoch_ms"

    /**
     * prepare is a pure read, so calling it twice without a commit returns the same link. Example:
     * with stored sequence 4 it returns a LINKED link with sequence 5 that carries the hashes
     * stored for sequence 4.
     */
    @Synchronized
    fun prepare(context: Context): NativeEvidenceArchiveChainLink {
        val state = snapshot(context)
        require(state.valid) { "ARCHIVE_CHAIN_STATE_INVALID:${state.message}" }

        if (state.lastCommittedSequence > 0L) {
            return NativeEvidenceArchiveChainLink(
                schema = SCHEMA,
                sequence = state.lastCommittedSequence + 1L,
                status = STATUS_LINKED,
                predecessorSource = PREDECESSOR_COMMITTED_STATE,
                previousArchiveSha256 = state.lastArchiveSha256,
                previousManifestPayloadSha256 = state.lastManifestPayloadSha256,
                previousSignatureKeyIdSha256 = state.lastSignatureKeyIdSha256,
                scope = SCOPE,
                commitPolicy = COMMIT_POLICY
            ).also(::validate)
        }

        // This path is reached only while no state has ever been committed. Even then it throws if
        // the receipt history fails verification, instead of falling through to genesis.
        val migrated = latestVerifiedSignedExport(context)
        if (migrated != null) {
            return NativeEvidenceArchiveChainLink(
                schema = SCHEMA,
                sequence = 1L,
                status = STATUS_LINKED,
                predecessorSource = PREDECESSOR_VERIFIED_RECEIPT,
                previousArchiveSha256 = migrated.archiveSha256,
                previousManifestPayloadSha256 = migrated.manifestPayloadSha256,
                previousSignatureKeyIdSha256 = migrated.signatureKeyIdSha256,
                scope = SCOPE,
                commitPolicy = COMMIT_POLICY
            ).also(::validate)
        }

        return NativeEvidenceArchiveChainLink(
            schema = SCHEMA,
            sequence = 1L,
            status = STATUS_GENESIS,
            predecessorSource = PREDECESSOR_NONE,
            previousArchiveSha256 = null,
            previousManifestPayloadSha256 = null,
            previousSignatureKeyIdSha256 = null,
            scope = SCOPE,
            commitPolicy = COMMIT_POLICY
        ).also(::validate)
    }

    /**
     * commit() is used instead of apply() so that the caller gets the synchronous write result.
     * false means the new link was not stored.
     */
    @SuppressLint("ApplySharedPref")
    @Synchronized
    fun commitSuccessfulExport(
        context: Context,
        link: NativeEvidenceArchiveChainLink,
        archiveSha256: String,
        manifestPayloadSha256: String,
        signatureKeyIdSha256: String
    ): Boolean {
        validate(link)
        requireCanonicalSha256(archiveSha256, "current archive")
        requireCanonicalSha256(manifestPayloadSha256, "current manifest")
        requireCanonicalSha256(signatureKeyIdSha256, "current signature key")

        // A LINKED link must be committed with the same signature key its predecessor used. A
        // GENESIS link accepts any key.
        if (link.status == STATUS_LINKED) {
            require(link.previousSignatureKeyIdSha256 == signatureKeyIdSha256) {
                "ARCHIVE_CHAIN_SIGNATURE_KEY_CHANGED"
            }
        }

        // The state is read again here because another commit may have advanced the chain after
        // this link was prepared. Because the method is synchronized, the check and the write that
        // follows cannot interleave with another commit.
        val current = snapshot(context)
        require(current.valid) { "ARCHIVE_CHAIN_STATE_INVALID:${current.message}" }

        // With committed state, the link must be exactly the one prepare would build now. Example:
        // stored sequence 4 accepts only sequence 5 with COMMITTED_STATE and the three stored
        // hashes. A link that still says 5 after 5 was committed fails as a race.
        if (current.lastCommittedSequence > 0L) {
            require(link.sequence == current.lastCommittedSequence + 1L) {
                "ARCHIVE_CHAIN_SEQUENCE_RACE"
            }
            require(link.predecessorSource == PREDECESSOR_COMMITTED_STATE) {
                "ARCHIVE_CHAIN_PREDECESSOR_SOURCE_MISMATCH"
            }
            require(link.previousArchiveSha256 == current.lastArchiveSha256) {
                "ARCHIVE_CHAIN_PREVIOUS_ARCHIVE_MISMATCH"
            }
            require(link.previousManifestPayloadSha256 == current.lastManifestPayloadSha256) {
                "ARCHIVE_CHAIN_PREVIOUS_MANIFEST_MISMATCH"
            }
            require(link.previousSignatureKeyIdSha256 == current.lastSignatureKeyIdSha256) {
                "ARCHIVE_CHAIN_PREVIOUS_KEY_MISMATCH"
            }
        } else {
            // With an empty store only sequence 1 is accepted, either as a genesis link or a
            // receipt-migrated link. The migrated hashes are not compared against the receipts
            // again.
            require(link.sequence == 1L) { "ARCHIVE_CHAIN_FIRST_SEQUENCE_MISMATCH" }
        }

        // The timestamp is taken from the wall clock at commit time. snapshot requires it to be
        // positive.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SEQUENCE, link.sequence)
            .putString(KEY_ARCHIVE_SHA256, archiveSha256)
            .putString(KEY_MANIFEST_SHA256, manifestPayloadSha256)
            .putString(KEY_SIGNATURE_KEY_ID, signatureKeyIdSha256)
            .putLong(KEY_COMMITTED_AT, System.currentTimeMillis())
            .commit()
    }

    /**
     * Not synchronized: it only reads, and the synchronized methods call it while holding the
     * lock.
     */
    fun snapshot(context: Context): NativeEvidenceArchiveChainSnapshot {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only a store where all five keys are absent counts as legitimately empty. Any single key
        // present means a commit has been started.
        val anyStored = prefs.contains(KEY_SEQUENCE) ||
            prefs.contains(KEY_ARCHIVE_SHA256) ||
            prefs.contains(KEY_MANIFEST_SHA256) ||
            prefs.contains(KEY_SIGNATURE_KEY_ID) ||
            prefs.contains(KEY_COMMITTED_AT)

        if (!anyStored) {
            return NativeEvidenceArchiveChainSnapshot(
                valid = true,
                message = "EMPTY",
                lastCommittedSequence = 0L,
                lastArchiveSha256 = null,
                lastManifestPayloadSha256 = null,
                lastSignatureKeyIdSha256 = null,
                lastCommittedAtEpochMs = 0L
            )
        }

        val sequence = prefs.getLong(KEY_SEQUENCE, 0L)
        val archive = prefs.getString(KEY_ARCHIVE_SHA256, null)
        val manifest = prefs.getString(KEY_MANIFEST_SHA256, null)
        val signature = prefs.getString(KEY_SIGNATURE_KEY_ID, null)
        val committedAt = prefs.getLong(KEY_COMMITTED_AT, 0L)

        // Values are returned even when invalid, so the message and fields can be reported. A hash
        // is valid only if it is exactly 64 lowercase hex characters.
        val invalidPartialState = sequence <= 0L ||
            !isCanonicalSha256(archive) ||
            !isCanonicalSha256(manifest) ||
            !isCanonicalSha256(signature) ||
            committedAt <= 0L
        return NativeEvidenceArchiveChainSnapshot(
            valid = !invalidPartialState,
            message = if (invalidPartialState) "PARTIAL_OR_INVALID_COMMITTED_STATE" else "PASS",
            lastCommittedSequence = sequence,
            lastArchiveSha256 = archive,
            lastManifestPayloadSha256 = manifest,
            lastSignatureKeyIdSha256 = signature,
            lastCommittedAtEpochMs = committedAt
        )
    }

    /**
     * Absent predecessor hashes are written as JSON null, which fromJson reads back as null.
     */
    fun toJson(link: NativeEvidenceArchiveChainLink): JSONObject {
        validate(link)
        return JSONObject().apply {
            put("schema", link.schema)
            put("sequence", link.sequence)
            put("status", link.status)
            put("predecessor_source", link.predecessorSource)
            put("previous_archive_sha256", link.previousArchiveSha256 ?: JSONObject.NULL)
            put("previous_manifest_payload_sha256", link.previousManifestPayloadSha256 ?: JSONObject.NULL)
            put("previous_signature_key_id_sha256", link.previousSignatureKeyIdSha256 ?: JSONObject.NULL)
            put("scope", link.scope)
            put("commit_policy", link.commitPolicy)
        }
    }

    /**
     * getString and getLong throw JSONException when a required key is missing. Any parsed link
     * that breaks the chain rules then fails validate.
     */
    fun fromJson(obj: JSONObject): NativeEvidenceArchiveChainLink =
        NativeEvidenceArchiveChainLink(
            schema = obj.getString("schema"),
            sequence = obj.getLong("sequence"),
            status = obj.getString("status"),
            predecessorSource = obj.getString("predecessor_source"),
            previousArchiveSha256 = obj.optNullableString("previous_archive_sha256"),
            previousManifestPayloadSha256 = obj.optNullableString("previous_manifest_payload_sha256"),
            previousSignatureKeyIdSha256 = obj.optNullableString("previous_signature_key_id_sha256"),
            scope = obj.getString("scope"),
            commitPolicy = obj.getString("commit_policy")
        ).also(::validate)

    /**
     * validate checks only the shape of a link, not whether it matches stored state;
     * commitSuccessfulExport does that comparison.
     */
    fun validate(link: NativeEvidenceArchiveChainLink) {
        require(link.schema == SCHEMA) { "archive chain schema mismatch" }
        require(link.sequence > 0L) { "archive chain sequence must be positive" }
        require(link.scope == SCOPE) { "archive chain scope mismatch" }
        require(link.commitPolicy == COMMIT_POLICY) { "archive chain commit policy mismatch" }
        when (link.status) {
            STATUS_GENESIS -> {
                require(link.sequence == 1L) { "archive chain genesis sequence must be 1" }
                require(link.predecessorSource == PREDECESSOR_NONE) {
                    "archive chain genesis predecessor source mismatch"
                }
                require(link.previousArchiveSha256 == null) {
                    "archive chain genesis previous archive must be null"
                }
                require(link.previousManifestPayloadSha256 == null) {
                    "archive chain genesis previous manifest must be null"
                }
                require(link.previousSignatureKeyIdSha256 == null) {
                    "archive chain genesis previous key must be null"
                }
            }
            STATUS_LINKED -> {
                // Sequence is only required to be positive for LINKED links, so a migrated link
                // with sequence 1 passes here.
                require(link.predecessorSource == PREDECESSOR_VERIFIED_RECEIPT ||
                    link.predecessorSource == PREDECESSOR_COMMITTED_STATE) {
                    "archive chain linked predecessor source mismatch"
                }
                requireCanonicalSha256(link.previousArchiveSha256, "previous archive")
                requireCanonicalSha256(link.previousManifestPayloadSha256, "previous manifest")
                requireCanonicalSha256(link.previousSignatureKeyIdSha256, "previous signature key")
            }
            else -> error("archive chain status mismatch")
        }
    }

    /**
     * The first matching receipt in the order EvidenceReceiptStore.read returns is used, and the
     * loop stops there.
     */
    private fun latestVerifiedSignedExport(context: Context): MigratedArchivePredecessor? {
        val receipts = EvidenceReceiptStore.read(context)
        require(EvidenceReceiptStore.verify(receipts)) { "ARCHIVE_CHAIN_RECEIPT_HISTORY_INVALID" }
        for (receipt in receipts) {
            // Receipts that are not archive exports, did not pass, or lack a valid manifest
            // signature are skipped. A signed passing receipt without the exact-bytes and
            // read-back flags throws rather than moving on to the next receipt.
            if (receipt.eventType != "NATIVE_EVIDENCE_ARCHIVE_EXPORT") continue
            val details = parseDetail(receipt.detail)
            if (details["result"] != "PASS") continue
            if (details["manifestSignatureValid"] != "true") continue
            require(details["exactBytesMatch"] == "true") {
                "SIGNED_PREDECESSOR_EXACT_BYTES_NOT_VERIFIED"
            }
            require(details["readBackVerified"] == "true") {
                "SIGNED_PREDECESSOR_READBACK_NOT_VERIFIED"
            }
            val archive = details["archiveSha256"]
            val manifest = details["manifestPayloadSha256"]
            val key = details["signatureKeyIdSha256"]
            requireCanonicalSha256(archive, "migrated archive")
            requireCanonicalSha256(manifest, "migrated manifest")
            requireCanonicalSha256(key, "migrated signature key")
            // The non-null assertions cannot fail, because isCanonicalSha256 returns false for
            // null and the checks above would already have thrown.
            return MigratedArchivePredecessor(
                archiveSha256 = archive!!,
                manifestPayloadSha256 = manifest!!,
                signatureKeyIdSha256 = key!!
            )
        }
        return null
    }

    /**
     * Splits on "; " and then at the first '='. Example: "result=PASS; a=b=c; x" gives result→PASS
     * and a→"b=c", and drops "x". For duplicate keys the last one wins.
     */
    private fun parseDetail(detail: String): Map<String, String> =
        detail.split("; ").mapNotNull { part ->
            val equal = part.indexOf('=')
            if (equal <= 0) null else part.substring(0, equal) to part.substring(equal + 1)
        }.toMap()

    /**
     * Both a missing key and an explicit JSON null map to Kotlin null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name)

    private fun requireCanonicalSha256(value: String?, label: String) {
        require(isCanonicalSha256(value)) { "$label SHA-256 is invalid" }
    }

    /**
     * Uppercase hex, surrounding whitespace or a wrong length all fail, and null gives false.
     */
    private fun isCanonicalSha256(value: String?): Boolean =
        value?.matches(Regex("[0-9a-f]{64}")) == true
}
