/*
 * Adds a device signature block to an assertion JSON document, and checks such a block later.
 * signAssertionJson parses the input and loads or creates an RSA key in the Android keystore. It
 * gathers key-security, app, APK, CI-build, artifact and key-continuity evidence, validates each
 * one, and signs the text that signingMessage builds from those values. It writes the same values
 * into a "device_signature" object and runs verifySignedJson on the serialized result, so signing
 * succeeds only if its own output verifies. Both methods depend on signingMessage producing
 * identical text for identical values, and both report failure in their result objects instead of
 * throwing.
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

/**
 * Singleton holding the constants that signing and verification share. The schema, algorithm, key
 * scope, keystore claim and attestation values are written into every signature block, and
 * verifySignedJson rejects any block whose copies differ from the constants here.
 */
object DeviceEvidenceSigner {
    const val SIGNATURE_SCHEMA = "gatekeeper-device-signature-v7"
    const val SIGNATURE_ALGORITHM = "SHA256withRSA"
    /**
     * Names the keystore entry that is reused across calls. Changing it makes getOrCreateKeyPair
     * generate a new key under the new alias, which changes keyId and therefore the fingerprint
     * passed to the continuity check.
     */
    const val KEY_ALIAS = "gatekeeper-evidence-signing-v1"
    const val KEYSTORE_CLAIM = "AndroidKeyStore"
    const val KEY_SCOPE = "ANDROID_KEYSTORE_APP_INSTALL"
    const val HARDWARE_BACKED_STATUS = "DYNAMIC_ANDROID_KEYINFO"
    const val ATTESTATION_STATUS = "NOT_PERFORMED"
    /**
     * Provider and keystore type used to load and generate the key. It has the same value as
     * KEYSTORE_CLAIM, but only KEYSTORE_CLAIM is written into the signed output.
     */
    private const val KEYSTORE = "AndroidKeyStore"
    /**
     * Always the first line of every signing message. verifySignedJson rebuilds the message with
     * the current value, so changing this string makes every existing signature fail verification.
     */
    private const val DOMAIN = "Gatekeeper-Device-Signed-Evidence-v7"

    /**
     * Returns a DeviceSignedAssertion rather than throwing. On success, signedJson is the input
     * with a device_signature object added. On any failure, signedJson is the original input
     * unchanged, fields gathered before the failure keep their values, and the rest report UNKNOWN
     * or zero. The input must be a JSON object whose assertion_sha256 is 64 lowercase hex digits.
     */
    fun signAssertionJson(context: Context, json: String): DeviceSignedAssertion {
        val root: JSONObject
        // These vars are declared outside the try block so the catch branch can report how far the
        // run got. For example, if parsing succeeds but loading the key throws, assertionSha256
        // holds the parsed hash while keyId stays UNKNOWN.
        var assertionSha256 = "UNKNOWN"
        var keyId = "UNKNOWN"
        // Placeholder used only when a failure happens before verifyOrEstablish returns. It is
        // marked invalid, so a failure report never shows continuity as passed.
        var continuity = DeviceKeyContinuityResult(
            valid = false,
            message = "continuity not evaluated",
            schema = "gatekeeper-key-continuity-v1",
            status = "MISMATCH",
            trustedKeyIdSha256 = "UNKNOWN",
            baselineEstablishedAtEpochMs = 0L,
            action = "REFUSED"
        )
        var keySecurity = DeviceKeySecurityProbe.unknown("not evaluated")
        return try {
            root = JSONObject(json)
            // getString throws when assertion_sha256 is absent, and that exception ends in the
            // catch branch like every other failure here.
            assertionSha256 = root.getString("assertion_sha256")
            // matches requires the whole string to fit the pattern, so only exactly 64 lowercase
            // hex digits pass. This is the same form the sha256 helper below produces. Uppercase
            // digits, a 0x prefix or surrounding spaces all fail.
            require(assertionSha256.matches(Regex("[0-9a-f]{64}"))) {
                "assertion_sha256 is not canonical lowercase SHA-256 hex"
            }
            // The key pair is obtained before the continuity check because the check takes the
            // key's fingerprint as input.
            val keyPair = getOrCreateKeyPair()
            val publicSpki = keyPair.public.encoded
            // keyId is the lowercase hex SHA-256 of the public key's X.509 SubjectPublicKeyInfo
            // encoding. verifySignedJson recomputes it in the same way from
            // public_key_spki_base64.
            keyId = sha256(publicSpki)
            continuity = DeviceKeyContinuityStore.verifyOrEstablish(context, keyId)
            // Two conditions must both hold: the continuity result must be valid, and it must name
            // this exact key fingerprint. The second check rejects a result that is valid but
            // refers to a different key.
            require(continuity.valid) {
                "device-key continuity check failed: ${continuity.message}"
            }
            require(continuity.trustedKeyIdSha256 == keyId) {
                "trusted device-key continuity fingerprint does not match signing key"
            }
            // Each kind of evidence is observed and then validated before anything is signed. An
            // exception from any observe or validate call aborts the run before a signature
            // exists.
            keySecurity = DeviceKeySecurityProbe.observe(keyPair.private)
            DeviceKeySecurityProbe.validate(keySecurity)
            val softwareIdentity = AppSoftwareIdentityProbe.observe(context)
            AppSoftwareIdentityProbe.validate(softwareIdentity)
            // Binary identity must be observed before the artifact identity, because the artifact
            // evidence is derived from it and validated against it.
            val binaryIdentity = AppBinaryIdentityProbe.observe(context)
            AppBinaryIdentityProbe.validate(binaryIdentity)
            val ciBuildProvenance = CiBuildProvenanceEvidence.current()
            CiBuildProvenanceEvidence.validate(ciBuildProvenance)
            val evidenceArtifactIdentity = EvidenceArtifactIdentityEvidence.current(
                context,
                binaryIdentity
            )
            EvidenceArtifactIdentityEvidence.validate(
                evidenceArtifactIdentity,
                binaryIdentity
            )
            // signedAt is read once and used both in the signed message and in the JSON block, so
            // the two always match. Verification rebuilds the message from the JSON copy.
            val signedAt = System.currentTimeMillis()
            val message = signingMessage(
                assertionSha256,
                keyId,
                signedAt,
                keySecurity,
                softwareIdentity,
                binaryIdentity,
                ciBuildProvenance,
                evidenceArtifactIdentity,
                continuity
            )
            // SHA256withRSA uses the SHA-256 digest and PKCS#1 padding that getOrCreateKeyPair
            // authorizes for this key.
            val signer = Signature.getInstance(SIGNATURE_ALGORITHM)
            signer.initSign(keyPair.private)
            signer.update(message.toByteArray(Charsets.UTF_8))
            val signature = signer.sign()
            // The new signature is checked with the matching public key before anything is
            // written. A signature the key pair cannot verify itself never reaches the output.
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(keyPair.public)
            verifier.update(message.toByteArray(Charsets.UTF_8))
            require(verifier.verify(signature)) { "local signature self-check failed" }

    // NO_WRAP keeps both Base64 values on a single line with no embedded newline characters.
    val publicKey = Base64.encodeToString(publicSpki, Base64.NO_WRAP)
            val signatureBase64 = Base64.encodeToString(signature, Base64.NO_WRAP)
            // put replaces any existing device_signature entry on the parsed object. Re-signing an
            // already signed document therefore overwrites the earlier block rather than adding a
            // second one.
            root.put(
                "device_signature",
                JSONObject().apply {
                    // Every field written here has a matching read in verifySignedJson and a
                    // matching line in signingMessage. A field added only here would be unsigned
                    // and ignored by verification. A field read there but never written would make
                    // verification throw.
                    put("schema", SIGNATURE_SCHEMA)
                    put("algorithm", SIGNATURE_ALGORITHM)
                    put("key_scope", KEY_SCOPE)
                    put("key_id_sha256", keyId)
                    put("public_key_spki_base64", publicKey)
                    put("signed_at_epoch_ms", signedAt)
                    put("assertion_sha256", assertionSha256)
                    put("signature_base64", signatureBase64)
                    put("keystore_claim", KEYSTORE_CLAIM)
                    put("key_security_schema", keySecurity.schema)
                    put("key_security_source", keySecurity.source)
                    put("key_security_level", keySecurity.securityLevel)
                    put("key_security_level_value", keySecurity.securityLevelValue)
                    put("inside_secure_hardware", keySecurity.insideSecureHardware)
                    put("hardware_backed", keySecurity.hardwareBacked)
                    put("hardware_backing_evidence_scope", keySecurity.evidenceScope)
                    put("software_identity_schema", softwareIdentity.schema)
                    put("software_identity_source", softwareIdentity.source)
                    put("software_package_name", softwareIdentity.packageName)
                    put("software_version_name", softwareIdentity.versionName)
                    put("software_version_code", softwareIdentity.versionCode)
                    put("software_signer_count", softwareIdentity.signerCount)
                    put(
                        "software_signing_certificate_sha256",
                        softwareIdentity.signingCertificateSha256
                    )
                    put("software_identity_evidence_scope", softwareIdentity.evidenceScope)
                    put("apk_binary_identity_schema", binaryIdentity.schema)
                    put("apk_binary_identity_source", binaryIdentity.source)
                    put("installed_base_apk_sha256", binaryIdentity.baseApkSha256)
                    put("installed_base_apk_bytes", binaryIdentity.baseApkBytes)
                    put("installed_split_apk_count", binaryIdentity.splitApkCount)
                    put("apk_binary_identity_evidence_scope", binaryIdentity.evidenceScope)
                    put("ci_build_provenance_schema", ciBuildProvenance.schema)
                    put("ci_build_provenance_source", ciBuildProvenance.source)
                    put("ci_repository", ciBuildProvenance.repository)
                    put("ci_source_commit_sha", ciBuildProvenance.sourceCommitSha)
                    put("ci_workflow_ref", ciBuildProvenance.workflowRef)
                    put("ci_workflow_run_id", ciBuildProvenance.workflowRunId)
                    put("ci_workflow_run_attempt", ciBuildProvenance.workflowRunAttempt)
                    put("ci_build_ref", ciBuildProvenance.buildRef)
                    put("ci_tun2proxy_commit_sha", ciBuildProvenance.tun2proxyCommitSha)
                    put("ci_android_ndk_version", ciBuildProvenance.androidNdkVersion)
                    put("ci_build_provenance_evidence_scope", ciBuildProvenance.evidenceScope)
                    put("evidence_artifact_identity_schema", evidenceArtifactIdentity.schema)
                    put("evidence_artifact_type", evidenceArtifactIdentity.artifactType)
                    put("evidence_artifact_version_name", evidenceArtifactIdentity.versionName)
                    put(
                        "evidence_artifact_suggested_file_name",
                        evidenceArtifactIdentity.suggestedFileName
                    )
                    put("evidence_artifact_mime_type", evidenceArtifactIdentity.mimeType)
                    put("evidence_artifact_identity_scope", evidenceArtifactIdentity.evidenceScope)
                    // Attestation is always recorded as the constant, and verification accepts
                    // only that exact value.
                    put("attestation", ATTESTATION_STATUS)
                    put("continuity_schema", continuity.schema)
                    put("continuity_status", continuity.status)
                    put("trusted_key_id_sha256", continuity.trustedKeyIdSha256)
                    put(
                        "continuity_baseline_established_at_epoch_ms",
                        continuity.baselineEstablishedAtEpochMs
                    )
                    put("continuity_action", continuity.action)
                }
            )
            // The serialized document goes through the full verifier, so signing fails if the
            // output cannot pass verification. For example, if serialization altered a string
            // value, the rebuilt message would differ from the signed one and the check would
            // fail.
            val signedJson = root.toString()
            val verification = verifySignedJson(signedJson)
            require(verification.valid) { verification.message }
            // continuityValid can be hard-coded to true because the continuity check above already
            // required it.
            DeviceSignedAssertion(
                valid = true,
                message = "PASS",
                json = signedJson,
                assertionSha256 = assertionSha256,
                keyIdSha256 = keyId,
                publicKeySpkiBase64 = publicKey,
                signatureBase64 = signatureBase64,
                signedAtEpochMs = signedAt,
                continuityValid = true,
                continuitySchema = continuity.schema,
                continuityStatus = continuity.status,
                trustedKeyIdSha256 = continuity.trustedKeyIdSha256,
                continuityBaselineEstablishedAtEpochMs =
                    continuity.baselineEstablishedAtEpochMs,
                continuityAction = continuity.action,
                keySecuritySchema = keySecurity.schema,
                keySecuritySource = keySecurity.source,
                keySecurityLevel = keySecurity.securityLevel,
                keySecurityLevelValue = keySecurity.securityLevelValue,
                insideSecureHardware = keySecurity.insideSecureHardware,
                hardwareBacked = keySecurity.hardwareBacked,
                hardwareBackingEvidenceScope = keySecurity.evidenceScope
            )
        } catch (error: Throwable) {
            // Catching Throwable turns JSON, keystore and require failures alike into a result.
            // When an exception has no message, its class name is reported instead.
            DeviceSignedAssertion(
                valid = false,
                message = error.message ?: error.javaClass.simpleName,
                json = json,
                assertionSha256 = assertionSha256,
                keyIdSha256 = keyId,
                publicKeySpkiBase64 = "UNKNOWN",
                signatureBase64 = "UNKNOWN",
                signedAtEpochMs = 0L,
                continuityValid = continuity.valid,
                continuitySchema = continuity.schema,
                continuityStatus = continuity.status,
                trustedKeyIdSha256 = continuity.trustedKeyIdSha256,
                continuityBaselineEstablishedAtEpochMs =
                    continuity.baselineEstablishedAtEpochMs,
                continuityAction = continuity.action,
                keySecuritySchema = keySecurity.schema,
                keySecuritySource = keySecurity.source,
                keySecurityLevel = keySecurity.securityLevel,
                keySecurityLevelValue = keySecurity.securityLevelValue,
                insideSecureHardware = keySecurity.insideSecureHardware,
                hardwareBacked = keySecurity.hardwareBacked,
                hardwareBackingEvidenceScope = keySecurity.evidenceScope
            )
        }
    }

    /**
     * Checks a signed document without touching the keystore, because the public key comes from
     * the document itself. An absent or null device_signature gives present=false. Any exception,
     * from a missing field to a failed check, gives valid=false with UNKNOWN and zero fields. A
     * PASS also requires this installed build's CI provenance to match the signed copy.
     */
    fun verifySignedJson(json: String): DeviceSignatureVerification {
        return try {
            val root = JSONObject(json)
            if (!root.has("device_signature") || root.isNull("device_signature")) {
                // optString returns the fallback when the outer hash is missing, so an unsigned
                // document still reports its assertion hash when it has one.
                val assertionSha = root.optString("assertion_sha256", "UNKNOWN")
                return DeviceSignatureVerification(
                    present = false,
                    valid = false,
                    message = "device_signature missing",
                    assertionSha256 = assertionSha,
                    keyIdSha256 = "UNKNOWN",
                    signatureAlgorithm = "UNKNOWN",
                    keyScope = "UNKNOWN",
                    signedAtEpochMs = 0L,
                    continuitySchema = "UNKNOWN",
                    continuityStatus = "UNKNOWN",
                    trustedKeyIdSha256 = "UNKNOWN",
                    continuityBaselineEstablishedAtEpochMs = 0L,
                    continuityAction = "UNKNOWN"
                )
            }
            // Every field is read before any check runs. A missing key or a value of the wrong
            // type makes getString, getLong or getInt throw, so an incomplete block always ends as
            // invalid.
            val signature = root.getJSONObject("device_signature")
            val schema = signature.getString("schema")
            val algorithm = signature.getString("algorithm")
            val keyScope = signature.getString("key_scope")
            val keyId = signature.getString("key_id_sha256")
            val publicKeyBase64 = signature.getString("public_key_spki_base64")
            val signedAt = signature.getLong("signed_at_epoch_ms")
            val signedAssertionSha256 = signature.getString("assertion_sha256")
            val outerAssertionSha256 = root.getString("assertion_sha256")
            val signatureBase64 = signature.getString("signature_base64")
            val keystoreClaim = signature.getString("keystore_claim")
            val keySecuritySchema = signature.getString("key_security_schema")
            val keySecuritySource = signature.getString("key_security_source")
            val keySecurityLevel = signature.getString("key_security_level")
            val keySecurityLevelValue = signature.getInt("key_security_level_value")
            val insideSecureHardware = signature.getString("inside_secure_hardware")
            val hardwareBacked = signature.getString("hardware_backed")
            val hardwareBackingEvidenceScope =
                signature.getString("hardware_backing_evidence_scope")
            // The "signed metadata" text is not used by signingMessage, so its value has no effect
            // on the outcome.
            val keySecurity = DeviceKeySecurityProvenance(
                schema = keySecuritySchema,
                source = keySecuritySource,
                securityLevel = keySecurityLevel,
                securityLevelValue = keySecurityLevelValue,
                insideSecureHardware = insideSecureHardware,
                hardwareBacked = hardwareBacked,
                evidenceScope = hardwareBackingEvidenceScope,
                message = "signed metadata"
            )
            val softwareIdentity = AppSoftwareIdentity(
                schema = signature.getString("software_identity_schema"),
                source = signature.getString("software_identity_source"),
                packageName = signature.getString("software_package_name"),
                versionName = signature.getString("software_version_name"),
                versionCode = signature.getLong("software_version_code"),
                signerCount = signature.getInt("software_signer_count"),
                signingCertificateSha256 =
                    signature.getString("software_signing_certificate_sha256"),
                evidenceScope = signature.getString("software_identity_evidence_scope")
            )
            val binaryIdentity = AppBinaryIdentity(
                schema = signature.getString("apk_binary_identity_schema"),
                source = signature.getString("apk_binary_identity_source"),
                baseApkSha256 = signature.getString("installed_base_apk_sha256"),
                baseApkBytes = signature.getLong("installed_base_apk_bytes"),
                splitApkCount = signature.getInt("installed_split_apk_count"),
                evidenceScope = signature.getString("apk_binary_identity_evidence_scope")
            )
            val ciBuildProvenance = CiBuildProvenance(
                schema = signature.getString("ci_build_provenance_schema"),
                source = signature.getString("ci_build_provenance_source"),
                repository = signature.getString("ci_repository"),
                sourceCommitSha = signature.getString("ci_source_commit_sha"),
                workflowRef = signature.getString("ci_workflow_ref"),
                workflowRunId = signature.getLong("ci_workflow_run_id"),
                workflowRunAttempt = signature.getInt("ci_workflow_run_attempt"),
                buildRef = signature.getString("ci_build_ref"),
                tun2proxyCommitSha = signature.getString("ci_tun2proxy_commit_sha"),
                androidNdkVersion = signature.getString("ci_android_ndk_version"),
                evidenceScope = signature.getString("ci_build_provenance_evidence_scope")
            )
            val evidenceArtifactIdentity = EvidenceArtifactIdentity(
                schema = signature.getString("evidence_artifact_identity_schema"),
                artifactType = signature.getString("evidence_artifact_type"),
                versionName = signature.getString("evidence_artifact_version_name"),
                suggestedFileName = signature.getString("evidence_artifact_suggested_file_name"),
                mimeType = signature.getString("evidence_artifact_mime_type"),
                evidenceScope = signature.getString("evidence_artifact_identity_scope")
            )
            val attestation = signature.getString("attestation")
            val continuitySchema = signature.getString("continuity_schema")
            val continuityStatus = signature.getString("continuity_status")
            val trustedKeyIdSha256 = signature.getString("trusted_key_id_sha256")
            val continuityBaselineEstablishedAtEpochMs =
                signature.getLong("continuity_baseline_established_at_epoch_ms")
            val continuityAction = signature.getString("continuity_action")
            // The constant fields must equal this build's constants. Blocks written under a
            // different schema, algorithm or key scope are rejected before any cryptography runs.
            require(schema == SIGNATURE_SCHEMA) { "device signature schema mismatch" }
            require(algorithm == SIGNATURE_ALGORITHM) { "device signature algorithm mismatch" }
            require(keyScope == KEY_SCOPE) { "device signature key_scope mismatch" }
            require(keystoreClaim == KEYSTORE_CLAIM) { "device signature keystore_claim mismatch" }
            DeviceKeySecurityProbe.validate(keySecurity)
            AppSoftwareIdentityProbe.validate(softwareIdentity)
            // The package name is fixed to this literal, so a block naming any other application
            // id fails here.
            require(softwareIdentity.packageName == "com.telrevel.app") {
                "device signature software package mismatch"
            }
            AppBinaryIdentityProbe.validate(binaryIdentity)
            CiBuildProvenanceEvidence.validate(ciBuildProvenance)
            // The signed provenance is compared with == against what this installed build reports.
            // A document signed by a build with different CI provenance fails here even if its
            // signature is otherwise correct.
            require(ciBuildProvenance == CiBuildProvenanceEvidence.current()) {
                "device signature CI build provenance does not match this installed build"
            }
            EvidenceArtifactIdentityEvidence.validate(evidenceArtifactIdentity, binaryIdentity)
            require(attestation == ATTESTATION_STATUS) { "device signature attestation status mismatch" }
            // The hash inside the block must equal the document's outer assertion_sha256. The
            // outer value is the one used to rebuild the message.
            require(signedAssertionSha256 == outerAssertionSha256) { "device signature assertion_sha256 mismatch" }
            require(continuitySchema == "gatekeeper-key-continuity-v1") {
                "device signature continuity schema mismatch"
            }
            // Only these two statuses are accepted, and each one fixes the allowed action below:
            // TOFU_ESTABLISHED requires ESTABLISHED, and MATCH requires REUSED. For example,
            // status MATCH with action ESTABLISHED fails.
            require(
                continuityStatus == "TOFU_ESTABLISHED" ||
                    continuityStatus == "MATCH"
            ) {
                "device signature continuity status invalid"
            }
            require(trustedKeyIdSha256 == keyId) {
                "device signature trusted key fingerprint mismatch"
            }
            // Requiring a positive value rejects the zero that the failure placeholders report.
            require(continuityBaselineEstablishedAtEpochMs > 0L) {
                "device signature continuity baseline timestamp invalid"
            }
            val expectedAction =
                if (continuityStatus == "TOFU_ESTABLISHED") {
                    "ESTABLISHED"
                } else {
                    "REUSED"
                }
            require(continuityAction == expectedAction) {
                "device signature continuity action mismatch"
            }
            // DEFAULT decoding also reads the NO_WRAP text written during signing. The fingerprint
            // is recomputed from the decoded bytes, so key_id_sha256 must match the embedded key
            // rather than being trusted as written.
            val publicSpki = Base64.decode(publicKeyBase64, Base64.DEFAULT)
            val actualKeyId = sha256(publicSpki)
            require(actualKeyId == keyId) { "device signature key fingerprint mismatch" }
            // The bytes are parsed as an X.509 SubjectPublicKeyInfo RSA key. Bytes that are
            // malformed or encode a non-RSA key throw and end as invalid.
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(publicSpki))
            val signatureBytes = Base64.decode(signatureBase64, Base64.DEFAULT)
            // Rebuilds the message from the parsed values in the same order used at signing. The
            // continuity object is reconstructed with valid=true and a fixed message, and neither
            // of those enters the message text.
            val message = signingMessage(
                outerAssertionSha256,
                keyId,
                signedAt,
                keySecurity,
                softwareIdentity,
                binaryIdentity,
                ciBuildProvenance,
                evidenceArtifactIdentity,
                DeviceKeyContinuityResult(
                    valid = true,
                    message = "verified continuity",
                    schema = continuitySchema,
                    status = continuityStatus,
                    trustedKeyIdSha256 = trustedKeyIdSha256,
                    baselineEstablishedAtEpochMs =
                        continuityBaselineEstablishedAtEpochMs,
                    action = continuityAction
                )
            )
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
                initVerify(publicKey)
                update(message.toByteArray(Charsets.UTF_8))
            }
            // verify returns false on a mismatch, and require turns that into an invalid result
            // carrying this message.
            require(verifier.verify(signatureBytes)) { "device signature cryptographic verification failed" }
            DeviceSignatureVerification(
                present = true,
                valid = true,
                message = "PASS",
                assertionSha256 = outerAssertionSha256,
                keyIdSha256 = keyId,
                signatureAlgorithm = algorithm,
                keyScope = keyScope,
                signedAtEpochMs = signedAt,
                continuitySchema = continuitySchema,
                continuityStatus = continuityStatus,
                trustedKeyIdSha256 = trustedKeyIdSha256,
                continuityBaselineEstablishedAtEpochMs =
                    continuityBaselineEstablishedAtEpochMs,
                continuityAction = continuityAction
            )
        } catch (error: Throwable) {
            DeviceSignatureVerification(
                present = true,
                valid = false,
                message = error.message ?: error.javaClass.simpleName,
                assertionSha256 = "UNKNOWN",
                keyIdSha256 = "UNKNOWN",
                signatureAlgorithm = "UNKNOWN",
                keyScope = "UNKNOWN",
                signedAtEpochMs = 0L,
                continuitySchema = "UNKNOWN",
                continuityStatus = "UNKNOWN",
                trustedKeyIdSha256 = "UNKNOWN",
                continuityBaselineEstablishedAtEpochMs = 0L,
                continuityAction = "UNKNOWN"
            )
        }
    }

    /**
     * Reuses the key stored under KEY_ALIAS only when both the private key and its certificate are
     * present. If either is missing, a new pair is generated under the same alias, which changes
     * keyId for every later signature.
     */
    private fun getOrCreateKeyPair(): KeyPair {
        // load(null) initializes the Android keystore, which takes no load parameter or password.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val privateKey = (keyStore.getKey(KEY_ALIAS, null) as? PrivateKey)
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey

        if (privateKey != null && publicKey != null) {
            return KeyPair(publicKey, privateKey)
        }

        // Generates a 2048-bit RSA key for signing and verification, restricted to the SHA-256
        // digest and PKCS#1 signature padding. This combination matches what SIGNATURE_ALGORITHM
        // needs.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .build()
        )
        return generator.generateKeyPair()
    }

    /**
     * Builds the exact text that is signed: DOMAIN first, then one name=value line per field in a
     * fixed order, each ended by the newline appendLine adds. Names, order and number formatting
     * are all part of the signature. For example, a versionCode of 42 becomes the line
     * software_version_code=42 on both sides. Changing any line breaks every existing signature.
     * KEY_SCOPE, KEYSTORE_CLAIM and ATTESTATION_STATUS come from this object rather than from the
     * arguments.
     */
    private fun signingMessage(
        assertionSha256: String,
        keyIdSha256: String,
        signedAtEpochMs: Long,
        keySecurity: DeviceKeySecurityProvenance,
        softwareIdentity: AppSoftwareIdentity,
        binaryIdentity: AppBinaryIdentity,
        ciBuildProvenance: CiBuildProvenance,
        evidenceArtifactIdentity: EvidenceArtifactIdentity,
        continuity: DeviceKeyContinuityResult
    ): String {
        return buildString {
            appendLine(DOMAIN)
            appendLine("assertion_sha256=$assertionSha256")
            appendLine("key_id_sha256=$keyIdSha256")
            appendLine("signed_at_epoch_ms=$signedAtEpochMs")
            appendLine("key_scope=$KEY_SCOPE")
            appendLine("keystore_claim=$KEYSTORE_CLAIM")
            appendLine("key_security_schema=${keySecurity.schema}")
            appendLine("key_security_source=${keySecurity.source}")
            appendLine("key_security_level=${keySecurity.securityLevel}")
            appendLine("key_security_level_value=${keySecurity.securityLevelValue}")
            appendLine("inside_secure_hardware=${keySecurity.insideSecureHardware}")
            appendLine("hardware_backed=${keySecurity.hardwareBacked}")
            appendLine("hardware_backing_evidence_scope=${keySecurity.evidenceScope}")
            appendLine("software_identity_schema=${softwareIdentity.schema}")
            appendLine("software_identity_source=${softwareIdentity.source}")
            appendLine("software_package_name=${softwareIdentity.packageName}")
            appendLine("software_version_name=${softwareIdentity.versionName}")
            appendLine("software_version_code=${softwareIdentity.versionCode}")
            appendLine("software_signer_count=${softwareIdentity.signerCount}")
            appendLine(
                "software_signing_certificate_sha256=" +
                    "${softwareIdentity.signingCertificateSha256}"
            )
            appendLine("software_identity_evidence_scope=${softwareIdentity.evidenceScope}")
            appendLine("apk_binary_identity_schema=${binaryIdentity.schema}")
            appendLine("apk_binary_identity_source=${binaryIdentity.source}")
            appendLine("installed_base_apk_sha256=${binaryIdentity.baseApkSha256}")
            appendLine("installed_base_apk_bytes=${binaryIdentity.baseApkBytes}")
            appendLine("installed_split_apk_count=${binaryIdentity.splitApkCount}")
            appendLine("apk_binary_identity_evidence_scope=${binaryIdentity.evidenceScope}")
            appendLine("ci_build_provenance_schema=${ciBuildProvenance.schema}")
            appendLine("ci_build_provenance_source=${ciBuildProvenance.source}")
            appendLine("ci_repository=${ciBuildProvenance.repository}")
            appendLine("ci_source_commit_sha=${ciBuildProvenance.sourceCommitSha}")
            appendLine("ci_workflow_ref=${ciBuildProvenance.workflowRef}")
            appendLine("ci_workflow_run_id=${ciBuildProvenance.workflowRunId}")
            appendLine("ci_workflow_run_attempt=${ciBuildProvenance.workflowRunAttempt}")
            appendLine("ci_build_ref=${ciBuildProvenance.buildRef}")
            appendLine("ci_tun2proxy_commit_sha=${ciBuildProvenance.tun2proxyCommitSha}")
            appendLine("ci_android_ndk_version=${ciBuildProvenance.androidNdkVersion}")
            appendLine("ci_build_provenance_evidence_scope=${ciBuildProvenance.evidenceScope}")
            appendLine("evidence_artifact_identity_schema=${evidenceArtifactIdentity.schema}")
            appendLine("evidence_artifact_type=${evidenceArtifactIdentity.artifactType}")
            appendLine("evidence_artifact_version_name=${evidenceArtifactIdentity.versionName}")
            appendLine("evidence_artifact_suggested_file_name=" +
                evidenceArtifactIdentity.suggestedFileName)
            appendLine("evidence_artifact_mime_type=${evidenceArtifactIdentity.mimeType}")
            appendLine("evidence_artifact_identity_scope=${evidenceArtifactIdentity.evidenceScope}")
            appendLine("attestation=$ATTESTATION_STATUS")
            appendLine("continuity_schema=${continuity.schema}")
            appendLine("continuity_status=${continuity.status}")
            appendLine("trusted_key_id_sha256=${continuity.trustedKeyIdSha256}")
            appendLine("continuity_baseline_established_at_epoch_ms=${continuity.baselineEstablishedAtEpochMs}")
            appendLine("continuity_action=${continuity.action}")
        }
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte. "%02x" formats negative bytes as
     * their unsigned value, so a byte of -1 becomes "ff". This keeps the output in the form the
     * regex in signAssertionJson accepts.
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
