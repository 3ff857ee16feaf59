/*
 * Builds, serializes, parses and checks a producer identity record that joins three probe results:
 * the installed package's name, version and signer certificate, the base APK's hash and size, and
 * the compiled CI build context. observe reads the three probes and validates each one. It copies
 * their fields into one NativeEvidenceArchiveProducerIdentity and then validates the whole record.
 * toJson and fromJson map the same fields to snake_case keys, and validate is the single gate all
 * three paths pass through. Any failed check throws IllegalArgumentException from require.
 */
package com.telrevel.app

import android.content.Context
import org.json.JSONObject

/**
 * Stateless object: every member is a constant or a function of its arguments, apart from the
 * reads the probes do inside observe.
 */
internal object NativeEvidenceArchiveProducerIdentityEvidence {
    const val SCHEMA = "gatekeeper-native-evidence-producer-identity-v1"
    const val SOURCE = "RUNTIME_PACKAGE_MANAGER_APK_BYTES_AND_COMPILED_CI_CONTEXT"
    const val EXPECTED_PACKAGE_NAME = "com.telrevel.app"
    /**
     * A Long, to match the versionCode field. validate checks the version name against a separate
     * literal, so the two must be changed together.
     */
    const val EXPECTED_VERSION_CODE = 81L
    const val EVIDENCE_SCOPE =
        "SIGNED_ARCHIVE_PAYLOAD_BINDS_INSTALLED_PACKAGE_SIGNER_APK_BYTES_AND_CI_BUILD_CONTEXT"

    /**
     * All three probes are observed before any is validated. Each probe's own validate runs before
     * the combined one, so a bad probe value fails first with that probe's error. The final check
     * then applies this object's fixed expectations, such as exactly one signer and zero splits.
     */
    fun observe(context: Context): NativeEvidenceArchiveProducerIdentity {
        val software = AppSoftwareIdentityProbe.observe(context)
        val binary = AppBinaryIdentityProbe.observe(context)
        val provenance = CiBuildProvenanceEvidence.current()
        AppSoftwareIdentityProbe.validate(software)
        AppBinaryIdentityProbe.validate(binary)
        CiBuildProvenanceEvidence.validate(provenance)
        // also(::validate) checks the assembled record and returns the same instance. The three
        // nested scope strings are copied as reported, while the outer scope is always
        // EVIDENCE_SCOPE.
        return NativeEvidenceArchiveProducerIdentity(
            schema = SCHEMA,
            source = SOURCE,
            packageName = software.packageName,
            versionName = software.versionName,
            versionCode = software.versionCode,
            signerCount = software.signerCount,
            signingCertificateSha256 = software.signingCertificateSha256,
            softwareIdentitySchema = software.schema,
            softwareIdentitySource = software.source,
            softwareIdentityEvidenceScope = software.evidenceScope,
            apkBinaryIdentitySchema = binary.schema,
            apkBinaryIdentitySource = binary.source,
            installedBaseApkSha256 = binary.baseApkSha256,
            installedBaseApkBytes = binary.baseApkBytes,
            installedSplitApkCount = binary.splitApkCount,
            apkBinaryIdentityEvidenceScope = binary.evidenceScope,
            ciBuildProvenanceSchema = provenance.schema,
            ciBuildProvenanceSource = provenance.source,
            ciRepository = provenance.repository,
            ciSourceCommitSha = provenance.sourceCommitSha,
            ciWorkflowRef = provenance.workflowRef,
            ciWorkflowRunId = provenance.workflowRunId,
            ciWorkflowRunAttempt = provenance.workflowRunAttempt,
            ciBuildRef = provenance.buildRef,
            ciTun2proxyCommitSha = provenance.tun2proxyCommitSha,
            ciAndroidNdkVersion = provenance.androidNdkVersion,
            ciBuildProvenanceEvidenceScope = provenance.evidenceScope,
            evidenceScope = EVIDENCE_SCOPE,
        ).also(::validate)
    }

    /**
     * Validates before writing, so toJson never emits a record that fromJson would reject.
     * fromJson reads exactly these keys, so renaming a key means changing both methods. Long and
     * Int fields are written as JSON numbers.
     */
    fun toJson(value: NativeEvidenceArchiveProducerIdentity): JSONObject {
        validate(value)
        return JSONObject()
            .put("schema", value.schema)
            .put("source", value.source)
            .put("package_name", value.packageName)
            .put("version_name", value.versionName)
            .put("version_code", value.versionCode)
            .put("signer_count", value.signerCount)
            .put("signing_certificate_sha256", value.signingCertificateSha256)
            .put("software_identity_schema", value.softwareIdentitySchema)
            .put("software_identity_source", value.softwareIdentitySource)
            .put("software_identity_evidence_scope", value.softwareIdentityEvidenceScope)
            .put("apk_binary_identity_schema", value.apkBinaryIdentitySchema)
            .put("apk_binary_identity_source", value.apkBinaryIdentitySource)
            .put("installed_base_apk_sha256", value.installedBaseApkSha256)
            .put("installed_base_apk_bytes", value.installedBaseApkBytes)
            .put("installed_split_apk_count", value.installedSplitApkCount)
            .put("apk_binary_identity_evidence_scope", value.apkBinaryIdentityEvidenceScope)
            .put("ci_build_provenance_schema", value.ciBuildProvenanceSchema)
            .put("ci_build_provenance_source", value.ciBuildProvenanceSource)
            .put("ci_repository", value.ciRepository)
            .put("ci_source_commit_sha", value.ciSourceCommitSha)
            .put("ci_workflow_ref", value.ciWorkflowRef)
            .put("ci_workflow_run_id", value.ciWorkflowRunId)
            .put("ci_workflow_run_attempt", value.ciWorkflowRunAttempt)
            .put("ci_build_ref", value.ciBuildRef)
            .put("ci_tun2proxy_commit_sha", value.ciTun2proxyCommitSha)
            .put("ci_android_ndk_version", value.ciAndroidNdkVersion)
            .put("ci_build_provenance_evidence_scope", value.ciBuildProvenanceEvidenceScope)
            .put("evidence_scope", value.evidenceScope)
    }

    /**
     * Every key is required. A missing key, or a value the org.json getter cannot convert to the
     * requested type, throws JSONException before validate runs. Extra keys in the object are
     * ignored.
     */
    fun fromJson(obj: JSONObject): NativeEvidenceArchiveProducerIdentity {
        val value = NativeEvidenceArchiveProducerIdentity(
            schema = obj.getString("schema"),
            source = obj.getString("source"),
            packageName = obj.getString("package_name"),
            versionName = obj.getString("version_name"),
            versionCode = obj.getLong("version_code"),
            signerCount = obj.getInt("signer_count"),
            signingCertificateSha256 = obj.getString("signing_certificate_sha256"),
            softwareIdentitySchema = obj.getString("software_identity_schema"),
            softwareIdentitySource = obj.getString("software_identity_source"),
            softwareIdentityEvidenceScope = obj.getString("software_identity_evidence_scope"),
            apkBinaryIdentitySchema = obj.getString("apk_binary_identity_schema"),
            apkBinaryIdentitySource = obj.getString("apk_binary_identity_source"),
            installedBaseApkSha256 = obj.getString("installed_base_apk_sha256"),
            installedBaseApkBytes = obj.getLong("installed_base_apk_bytes"),
            installedSplitApkCount = obj.getInt("installed_split_apk_count"),
            apkBinaryIdentityEvidenceScope = obj.getString("apk_binary_identity_evidence_scope"),
            ciBuildProvenanceSchema = obj.getString("ci_build_provenance_schema"),
            ciBuildProvenanceSource = obj.getString("ci_build_provenance_source"),
            ciRepository = obj.getString("ci_repository"),
            ciSourceCommitSha = obj.getString("ci_source_commit_sha"),
            ciWorkflowRef = obj.getString("ci_workflow_ref"),
            ciWorkflowRunId = obj.getLong("ci_workflow_run_id"),
            ciWorkflowRunAttempt = obj.getInt("ci_workflow_run_attempt"),
            ciBuildRef = obj.getString("ci_build_ref"),
            ciTun2proxyCommitSha = obj.getString("ci_tun2proxy_commit_sha"),
            ciAndroidNdkVersion = obj.getString("ci_android_ndk_version"),
            ciBuildProvenanceEvidenceScope = obj.getString(
                "ci_build_provenance_evidence_scope",
            ),
            evidenceScope = obj.getString("evidence_scope"),
        )
        // Content rules apply only after every field has parsed. A well-formed document with wrong
        // values therefore fails with IllegalArgumentException rather than JSONException.
        validate(value)
        return value
    }

    /**
     * Checks run in field order and stop at the first failure, so the message names only the first
     * mismatch. Identity strings must equal fixed literals exactly and case-sensitively.
     * Run-specific CI values are checked only for shape, sign or non-blankness.
     */
    fun validate(value: NativeEvidenceArchiveProducerIdentity) {
        require(value.schema == SCHEMA) { "producer identity schema mismatch" }
        require(value.source == SOURCE) { "producer identity source mismatch" }
        require(value.packageName == EXPECTED_PACKAGE_NAME) { "producer package mismatch" }
        // GatekeeperConstants.VERSION and EXPECTED_VERSION_CODE describe one release and must be
        // updated together.
        require(value.versionName == GatekeeperConstants.VERSION) { "producer version mismatch" }
        require(value.versionCode == EXPECTED_VERSION_CODE) { "producer version code mismatch" }
        // Exactly one signer is accepted; both 0 and 2 fail.
        require(value.signerCount == 1) {
            "producer signer count must be 1"
        }
        // The regex must match the whole string: 64 lowercase hex digits, the length of a SHA-256
        // hex digest. An uppercase digest, a colon-separated one or an empty string all fail.
        require(value.signingCertificateSha256.matches(Regex("[0-9a-f]{64}"))) {
            "producer signing-certificate fingerprint invalid"
        }
        require(value.softwareIdentitySchema == "gatekeeper-software-identity-v1") {
            "producer software identity schema mismatch"
        }
        require(value.softwareIdentitySource == "ANDROID_PACKAGE_MANAGER_SIGNING_CERTIFICATE") {
            "producer software identity source mismatch"
        }
        require(
            value.softwareIdentityEvidenceScope ==
                "INSTALLED_APK_PACKAGE_VERSION_AND_CURRENT_SIGNER_CERTIFICATE",
        ) {
            "producer software identity scope mismatch"
        }
        require(value.apkBinaryIdentitySchema == "gatekeeper-apk-binary-identity-v1") {
            "producer APK identity schema mismatch"
        }
        require(value.apkBinaryIdentitySource == "ANDROID_APPLICATION_INFO_SOURCE_DIR_SHA256") {
            "producer APK identity source mismatch"
        }
        require(value.installedBaseApkSha256.matches(Regex("[0-9a-f]{64}"))) {
            "producer APK SHA-256 invalid"
        }
        // The byte count must be strictly positive, so a count of 0 is rejected even when the hash
        // has a valid form.
        require(value.installedBaseApkBytes > 0L) { "producer APK byte count invalid" }
        // The record only covers a base APK installed with no splits, which is what the scope
        // string checked next describes.
        require(value.installedSplitApkCount == 0) {
            "producer split APK count must be 0"
        }
        require(value.apkBinaryIdentityEvidenceScope == "INSTALLED_BASE_APK_EXACT_BYTES_NO_SPLITS") {
            "producer APK identity scope mismatch"
        }
        require(value.ciBuildProvenanceSchema == "gatekeeper-ci-build-provenance-v1") {
            "producer CI schema mismatch"
        }
        require(value.ciBuildProvenanceSource == "GITHUB_ACTIONS_COMPILED_BUILD_CONTEXT") {
            "producer CI source mismatch"
        }
        // The repository must equal the compiled CI repository exactly, unlike the other CI fields,
        // which are checked only for form.
        require(value.ciRepository == CiBuildProvenanceEvidence.current().repository) {
            "producer CI repository mismatch"
        }
        // The commit must be 40 lowercase hex digits, the length of a full SHA-1 commit id. An
        // abbreviated id, such as 7 characters, fails.
        require(value.ciSourceCommitSha.matches(Regex("[0-9a-f]{40}"))) {
            "producer CI source commit invalid"
        }
        // isNotBlank rejects empty and whitespace-only strings, so a value such as "  " fails.
        require(value.ciWorkflowRef.isNotBlank()) { "producer CI workflow ref missing" }
        // Run id and attempt must each be at least 1; zero and negative values fail.
        require(value.ciWorkflowRunId > 0L) { "producer CI workflow run id invalid" }
        require(value.ciWorkflowRunAttempt > 0) { "producer CI workflow attempt invalid" }
        require(value.ciBuildRef.isNotBlank()) { "producer CI build ref missing" }
        require(value.ciTun2proxyCommitSha.matches(Regex("[0-9a-f]{40}"))) {
            "producer CI tun2proxy commit invalid"
        }
        require(value.ciAndroidNdkVersion.isNotBlank()) { "producer CI NDK version missing" }
        require(
            value.ciBuildProvenanceEvidenceScope ==
                "COMPILED_CI_REPOSITORY_COMMIT_WORKFLOW_RUN_AND_TOOLCHAIN_CONTEXT",
        ) {
            "producer CI evidence scope mismatch"
        }
        // The outer scope is checked last, so a record that fails an earlier check reports that
        // earlier failure instead.
        require(value.evidenceScope == EVIDENCE_SCOPE) { "producer identity scope mismatch" }
    }
}
