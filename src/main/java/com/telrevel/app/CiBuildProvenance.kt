/*
 * Plain immutable record of one build's CI context: repository, commit hashes, workflow run
 * identity, toolchain version and evidence labels.
 */
package com.telrevel.app

data class CiBuildProvenance(
    val schema: String,
    val source: String,
    val repository: String,
    val sourceCommitSha: String,
    val workflowRef: String,
    val workflowRunId: Long,
    val workflowRunAttempt: Int,
    val buildRef: String,
    val tun2proxyCommitSha: String,
    val androidNdkVersion: String,
    val evidenceScope: String
)
