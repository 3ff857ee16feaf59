/*
 * Signs and verifies an evidence archive manifest hash using an RSA key held in the Android
 * keystore, and ties each signature to a device-key continuity record. sign loads or creates the
 * key, fingerprints its public key and checks that fingerprint against DeviceKeyContinuityStore.
 * It then signs a canonical text message and packs the signed fields into a JSON envelope. Before
 * reporting success, it runs that JSON back through verify. verify rebuilds the same message from
 * the JSON and the caller's expected values, so sign and verify must always call signingMessage
 * with the same fields in the same order.
 */
package com.telrevel.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

object NativeEvidenceArchiveManifestSigner {
    /**
     * These public constants are written into the JSON envelope, and verify requires them to match
     * exactly, so changing one stops older signatures from verifying.
     */
    const val KEY_SCOPE = "ANDROID_KEYSTORE_APP_INSTALL"
    const val SIGNATURE_SCHEMA = "gatekeeper-native-evidence-archive-signature-v1"
    const val SIGNATURE_ALGORITHM = "SHA256withRSA"

    /**
     * Signed as the first line of the message and stored as signed_domain, so a signature made by
     * this class cannot be mistaken for one over a different kind of message.
     */
    private const val DOMAIN = "Gatekeeper-Native-Evidence-Archive-Manifest-v1"
    private const val KEYSTORE = "AndroidKeyStore"
    /**
     * Every call uses this single alias, so all signatures from one install share one key until
     * the keystore entry is lost.
     */
    private const val KEY_ALIAS = "gatekeeper-evidence-signing-v1"

    /**
     * Serializes callers so that two threads cannot both find the alias empty and generate
     * competing keys, or race in the continuity store.
     */
    @Synchronized
    fun sign(
        context: Context,
        manifestPayloadSha256: String,
        archiveSchema: String,
        gatekeeperVersion: String,
    ): NativeEvidenceArchiveManifestSignature {
        // These stay "UNKNOWN" if a failure happens before they are computed, and the failure
        // result reports whatever had been reached by then.
        var keyIdSha256 = "UNKNOWN"
        var continuityStatus = "UNKNOWN"
        // Any Throwable, including a failed require, becomes a failure result with JSON "{}" and
        // timestamp 0 rather than propagating.
        return try {
            // The value must be exactly 64 lowercase hex characters, which matches the format
            // produced by sha256 below; an uppercase digest is rejected.
            require(manifestPayloadSha256.matches(Regex("[0-9a-f]{64}"))) {
                "manifest payload hash is not canonical lowercase SHA-256 hex"
            }
            require(archiveSchema.isNotBlank()) { "archive schema is blank" }
            require(gatekeeperVersion.isNotBlank()) { "Gatekeeper version is blank" }

            val keyPair = getOrCreateKeyPair()
            val publicKeyBytes = keyPair.public.encoded
            // The key id is the lowercase hex SHA-256 of the public key's SPKI encoding, the same
            // value verify recomputes from public_key_spki_base64.
            keyIdSha256 = sha256(publicKeyBytes)
            val continuity = DeviceKeyContinuityStore.verifyOrEstablish(context, keyIdSha256)
            require(continuity.valid) { "device-key continuity check failed: ${continuity.message}" }
            // The key may only sign if the continuity record trusts this exact fingerprint, so a
            // regenerated key is refused here.
            require(continuity.trustedKeyIdSha256 == keyIdSha256) {
                "trusted device-key continuity fingerprint does not match signing key"
            }
            continuityStatus = continuity.status
            val signedAtEpochMs = System.currentTimeMillis()
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initSign(keyPair.private)
            // The message covers the context fields as well as the payload hash, so editing any of
            // them in the JSON makes verification fail.
            signature.update(
                signingMessage(
                    manifestPayloadSha256, archiveSchema, gatekeeperVersion, keyIdSha256, signedAtEpochMs,
                    continuity.schema, continuity.status, continuity.trustedKeyIdSha256,
                    continuity.baselineEstablishedAtEpochMs, continuity.action,
                ).toByteArray(Charsets.UTF_8)
            )
            val signatureBytes = signature.sign()
            // The JSON repeats every signed field so that verify can rebuild the message from this
            // envelope plus the caller's expected values.
            val json = JSONObject().apply {
                put("schema", SIGNATURE_SCHEMA)
                put("algorithm", SIGNATURE_ALGORITHM)
                put("signed_domain", DOMAIN)
                put("archive_schema", archiveSchema)
                put("gatekeeper_version", gatekeeperVersion)
                put("manifest_payload_sha256", manifestPayloadSha256)
                put("key_scope", KEY_SCOPE)
                put("key_id_sha256", keyIdSha256)
                put("public_key_spki_base64", Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP))
                put("signed_at_epoch_ms", signedAtEpochMs)
                put("signature_base64", Base64.encodeToString(signatureBytes, Base64.NO_WRAP))
                put("keystore_claim", KEYSTORE)
                put("hardware_backed", "DYNAMIC_ANDROID_KEYINFO")
                put("attestation", "NOT_PERFORMED")
                put("continuity_schema", continuity.schema)
                put("continuity_status", continuity.status)
                put("trusted_key_id_sha256", continuity.trustedKeyIdSha256)
                put("continuity_baseline_established_at_epoch_ms", continuity.baselineEstablishedAtEpochMs)
                put("continuity_action", continuity.action)
            }.toString()
            // This round trip catches a mismatch between signing and verification before the
            // envelope is handed out as valid.
            val verification = verify(manifestPayloadSha256, archiveSchema, gatekeeperVersion, json)
            require(verification.valid) { verification.message }
            NativeEvidenceArchiveManifestSignature(true, "PASS", json, keyIdSha256, signedAtEpochMs, continuity.status)
        } catch (error: Throwable) {
            NativeEvidenceArchiveManifestSignature(
                false,
                error.message ?: error::class.java.simpleName,
                "{}",
                keyIdSha256,
                0L,
                continuityStatus,
            )
        }
    }

    /**
     * Checks run in order: fixed constants, then the caller's expected schema, version and hash,
     * then the continuity fields, then the key fingerprint, and last the cryptographic check. The
     * first failure's message is returned.
     */
    fun verify(
        manifestPayloadSha256: String,
        archiveSchema: String,
        gatekeeperVersion: String,
        signatureJson: String,
    ): NativeEvidenceArchiveManifestSignatureVerification {
        return try {
            val root = JSONObject(signatureJson)
            require(root.getString("schema") == SIGNATURE_SCHEMA) { "manifest signature schema mismatch" }
            require(root.getString("algorithm") == SIGNATURE_ALGORITHM) { "manifest signature algorithm mismatch" }
            require(root.getString("signed_domain") == DOMAIN) { "manifest signature domain mismatch" }
            require(root.getString("archive_schema") == archiveSchema) { "manifest signature archive schema mismatch" }
            require(root.getString("gatekeeper_version") == gatekeeperVersion) { "manifest signature Gatekeeper version mismatch" }
            require(root.getString("manifest_payload_sha256") == manifestPayloadSha256) { "manifest signature payload hash mismatch" }
            require(root.getString("key_scope") == KEY_SCOPE) { "manifest signature key scope mismatch" }
            require(root.getString("keystore_claim") == KEYSTORE) { "manifest signature keystore claim mismatch" }
            require(root.getString("hardware_backed") == "DYNAMIC_ANDROID_KEYINFO") { "manifest signature hardware-backed status mismatch" }
            require(root.getString("attestation") == "NOT_PERFORMED") { "manifest signature attestation status mismatch" }
            val keyId = root.getString("key_id_sha256")
            // getLong and getString throw when a key is missing or cannot be read as that type,
            // and the catch below turns that into a failure result.
            val signedAt = root.getLong("signed_at_epoch_ms")
            require(signedAt > 0L) { "manifest signature timestamp invalid" }
            val continuitySchema = root.getString("continuity_schema")
            val continuityStatus = root.getString("continuity_status")
            val trustedKeyId = root.getString("trusted_key_id_sha256")
            val baselineAt = root.getLong("continuity_baseline_established_at_epoch_ms")
            val continuityAction = root.getString("continuity_action")
            require(continuitySchema == "gatekeeper-key-continuity-v1") { "manifest signature continuity schema mismatch" }
            // Only these two statuses are accepted, and each implies one action. For example,
            // TOFU_ESTABLISHED requires ESTABLISHED and MATCH requires REUSED.
            require(continuityStatus == "TOFU_ESTABLISHED" || continuityStatus == "MATCH") { "manifest signature continuity status invalid" }
            require(trustedKeyId == keyId) { "manifest signature trusted key fingerprint mismatch" }
            require(baselineAt > 0L) { "manifest signature continuity baseline timestamp invalid" }
            val expectedAction = if (continuityStatus == "TOFU_ESTABLISHED") "ESTABLISHED" else "REUSED"
            require(continuityAction == expectedAction) { "manifest signature continuity action mismatch" }
            val publicKeyBytes = Base64.decode(root.getString("public_key_spki_base64"), Base64.DEFAULT)
            // The embedded public key is bound to the claimed key id, so swapping in another key
            // breaks this check even if its signature is internally consistent.
            require(sha256(publicKeyBytes) == keyId) { "manifest signature public-key fingerprint mismatch" }
            // The key bytes are parsed as an X.509 SubjectPublicKeyInfo, which is the form
            // produced by PublicKey.encoded in sign.
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyBytes))
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initVerify(publicKey)
            signature.update(
                signingMessage(
                    manifestPayloadSha256, archiveSchema, gatekeeperVersion, keyId, signedAt,
                    continuitySchema, continuityStatus, trustedKeyId, baselineAt, continuityAction,
                ).toByteArray(Charsets.UTF_8)
            )
            val signatureBytes = Base64.decode(root.getString("signature_base64"), Base64.DEFAULT)
            require(signature.verify(signatureBytes)) { "manifest signature cryptographic verification failed" }
            NativeEvidenceArchiveManifestSignatureVerification(true, "PASS", keyId, signedAt, continuityStatus)
        } catch (error: Throwable) {
            NativeEvidenceArchiveManifestSignatureVerification(
                false,
                error.message ?: error::class.java.simpleName,
                "UNKNOWN",
                0L,
                "UNKNOWN",
            )
        }
    }

    private fun getOrCreateKeyPair(): KeyPair {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey
        // Reuses the pair only when both halves exist. Otherwise a fresh pair is generated under
        // the same alias, which changes the key id and is then judged by the continuity check in
        // sign.
        if (privateKey != null && publicKey != null) return KeyPair(publicKey, privateKey)
        // The digest and padding restrictions match SHA256withRSA with PKCS#1 v1.5, and the
        // keystore key can be used only with these settings.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setKeySize(2048)
            .build()
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE)
            .apply { initialize(spec) }
            .generateKeyPair()
    }

    // Canonical newline-terminated message covered by the signature.
    private fun signingMessage(
        manifestPayloadSha256: String,
        archiveSchema: String,
        gatekeeperVersion: String,
        keyIdSha256: String,
        signedAtEpochMs: Long,
        continuitySchema: String,
        continuityStatus: String,
        trustedKeyIdSha256: String,
        continuityBaselineEstablishedAtEpochMs: Long,
        continuityAction: String,
    ): String {
        // Each line ends with a newline and fields are written as "name=value". For example, a
        // timestamp of 1700 gives "signed_at_epoch_ms=1700\n". Reordering or renaming lines would
        // invalidate every existing signature.
        return buildString {
            appendLine(DOMAIN)
            appendLine("manifest_payload_sha256=$manifestPayloadSha256")
            appendLine("archive_schema=$archiveSchema")
            appendLine("gatekeeper_version=$gatekeeperVersion")
            appendLine("key_id_sha256=$keyIdSha256")
            appendLine("signed_at_epoch_ms=$signedAtEpochMs")
            appendLine("key_scope=$KEY_SCOPE")
            appendLine("keystore_claim=$KEYSTORE")
            appendLine("hardware_backed=DYNAMIC_ANDROID_KEYINFO")
            appendLine("attestation=NOT_PERFORMED")
            appendLine("continuity_schema=$continuitySchema")
            appendLine("continuity_status=$continuityStatus")
            appendLine("trusted_key_id_sha256=$trustedKeyIdSha256")
            appendLine("continuity_baseline_established_at_epoch_ms=$continuityBaselineEstablishedAtEpochMs")
            appendLine("continuity_action=$continuityAction")
        }
    }

    /**
     * Each byte is rendered as two lowercase hex digits, with negative bytes shown in two's
     * complement (for example -1 becomes "ff"). The 32 bytes of the digest therefore always give
     * 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
