/*
 * Builds the evidence artifact identity and checks it against fixed constants and the APK's binary
 * identity. current derives the file name from the version and a hash prefix, then runs validate
 * before returning, so every record it hands out has passed the same checks.
 */
package com.telrevel.app

import android.content.Context

object EvidenceArtifactIdentityEvidence {
    const val SCHEMA = "gatekeeper-evidence-artifact-identity-v1"
    const val ARTIFACT_TYPE = "CI_BUILD_PROVENANCE_ASSERTION"
    const val MIME_TYPE = "application/json"
    const val EVIDENCE_SCOPE =
        "SIGNED_EXPORT_PURPOSE_VERSION_MIME_AND_VERSION_APK_BOUND_SUGGESTED_FILENAME"

    /**
     * The default observes the binary identity from the context, so callers may pass only a
     * Context.
     */
    fun current(
        context: Context,
        binaryIdentity: AppBinaryIdentity = AppBinaryIdentityProbe.observe(context)
    ): EvidenceArtifactIdentity {
        return EvidenceArtifactIdentity(
            schema = SCHEMA,
            artifactType = ARTIFACT_TYPE,
            versionName = GatekeeperConstants.VERSION,
            suggestedFileName = "Gatekeeper-v${GatekeeperConstants.VERSION}-ci-provenance-" +
                binaryIdentity.baseApkSha256.take(12) + ".json",
            mimeType = MIME_TYPE,
            evidenceScope = EVIDENCE_SCOPE
        ).also { validate(it, binaryIdentity) }
    }

    fun validate(identity: EvidenceArtifactIdentity, binaryIdentity: AppBinaryIdentity) {
        require(identity.schema == SCHEMA) { "evidence artifact identity schema mismatch" }
        require(identity.artifactType == ARTIFACT_TYPE) { "evidence artifact type mismatch" }
        require(identity.versionName == GatekeeperConstants.VERSION) { "evidence artifact version mismatch" }
        require(identity.mimeType == MIME_TYPE) { "evidence artifact MIME type mismatch" }
        require(identity.evidenceScope == EVIDENCE_SCOPE) { "evidence artifact identity scope mismatch" }
        // Accepts only exactly 64 lowercase hex characters, so uppercase or truncated digests
        // throw IllegalArgumentException.
        require(binaryIdentity.baseApkSha256.matches(Regex("[0-9a-f]{64}"))) {
            "evidence artifact binary SHA-256 invalid"
        }
        // Rebuilt from the record's own version and the first 12 hash characters, so a hash
        // starting a1b2c3d4e5f6 must give Gatekeeper-v0.6.11-ci-provenance-a1b2c3d4e5f6.json.
        val expectedSuggestedFileName = "Gatekeeper-v${identity.versionName}-ci-provenance-" +
            binaryIdentity.baseApkSha256.take(12) + ".json"
        require(identity.suggestedFileName == expectedSuggestedFileName) {
            "evidence artifact suggested filename does not match version/APK identity"
        }
    }
}
