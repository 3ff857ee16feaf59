/*
 * Builds the single CI build provenance record compiled into the app, and checks any such record
 * against the expected constants. current() assembles a CiBuildProvenance from private constants
 * and runs validate() on it before returning, so a bad constant surfaces as
 * IllegalArgumentException on first use rather than as a silently wrong record. validate() also
 * accepts records built elsewhere; it requires exact equality for schema, source, repository and
 * evidence scope, and only format or presence checks for the other fields.
 */
package com.telrevel.app

object CiBuildProvenanceEvidence {
    /**
     * These public labels are shared by current() and validate(), so a record passes only if it
     * carries these exact strings.
     */
    const val SCHEMA = "gatekeeper-ci-build-provenance-v1"
    const val SOURCE = "GITHUB_ACTIONS_COMPILED_BUILD_CONTEXT"
    const val EVIDENCE_SCOPE =
        "COMPILED_CI_REPOSITORY_COMMIT_WORKFLOW_RUN_AND_TOOLCHAIN_CONTEXT"

    private const val REPOSITORY = "example-user/sample-project"
    private const val SOURCE_COMMIT_SHA = "ef92196ca774e4c60fc09b38df0b4c9627ee0430"
    private const val WORKFLOW_REF = "example-user/sample-project/.github/workflows/gatekeeper-v0.6.11.yml@refs/heads/gatekeeper-v0.6.11-immersive-hotfix"
    private const val WORKFLOW_RUN_ID = 36088917189L
    private const val WORKFLOW_RUN_ATTEMPT = 1
    private const val BUILD_REF = "refs/heads/gatekeeper-v0.6.11-immersive-hotfix"
    private const val TUN2PROXY_COMMIT_SHA = "ab00dfcbfc0c45307af16163b95c73221d6500b9"
    private const val ANDROID_NDK_VERSION = "26.3.11579264"

    fun current(): CiBuildProvenance {
        val value = CiBuildProvenance(
            schema = SCHEMA,
            source = SOURCE,
            repository = REPOSITORY,
            sourceCommitSha = SOURCE_COMMIT_SHA,
            workflowRef = WORKFLOW_REF,
            workflowRunId = WORKFLOW_RUN_ID,
            workflowRunAttempt = WORKFLOW_RUN_ATTEMPT,
            buildRef = BUILD_REF,
            tun2proxyCommitSha = TUN2PROXY_COMMIT_SHA,
            androidNdkVersion = ANDROID_NDK_VERSION,
            evidenceScope = EVIDENCE_SCOPE
        )
        validate(value)
        return value
    }

    fun validate(value: CiBuildProvenance) {
        // Each require throws IllegalArgumentException with its own message, and the first failing
        // check stops validation.
        require(value.schema == SCHEMA) { "CI build provenance schema mismatch" }
        require(value.source == SOURCE) { "CI build provenance source mismatch" }
        require(value.repository == REPOSITORY) { "CI build provenance repository mismatch" }
        // Requires exactly 40 lowercase hex characters, so an uppercase or abbreviated hash fails.
        require(value.sourceCommitSha.matches(Regex("[0-9a-f]{40}"))) { "CI build provenance source commit invalid" }
        require(value.workflowRef.isNotBlank()) { "CI build provenance workflow ref missing" }
        // Run id and attempt must be strictly positive; zero counts as invalid.
        require(value.workflowRunId > 0L) { "CI build provenance workflow run id invalid" }
        require(value.workflowRunAttempt > 0) { "CI build provenance workflow attempt invalid" }
        require(value.buildRef.isNotBlank()) { "CI build provenance build ref missing" }
        require(value.tun2proxyCommitSha.matches(Regex("[0-9a-f]{40}"))) { "CI build provenance tun2proxy commit invalid" }
        require(value.androidNdkVersion.isNotBlank()) { "CI build provenance NDK version missing" }
        require(value.evidenceScope == EVIDENCE_SCOPE) { "CI build provenance evidence scope mismatch" }
    }
}
