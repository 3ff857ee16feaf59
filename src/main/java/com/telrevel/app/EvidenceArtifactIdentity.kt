/*
 * Immutable record of the metadata that describes one exported evidence artifact.
 */
package com.telrevel.app

data class EvidenceArtifactIdentity(
    val schema: String,
    val artifactType: String,
    val versionName: String,
    val suggestedFileName: String,
    val mimeType: String,
    val evidenceScope: String
)
