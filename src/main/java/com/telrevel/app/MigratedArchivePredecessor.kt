/*
 * Digests of a prior archive, its manifest payload and key ID.
 */
package com.telrevel.app

data class MigratedArchivePredecessor(
    val archiveSha256: String,
    val manifestPayloadSha256: String,
    val signatureKeyIdSha256: String
)
