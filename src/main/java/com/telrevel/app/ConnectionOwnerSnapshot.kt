/*
 * Holds a connection's resolved owner uid and packages, with attribution status and reason.
 */
package com.telrevel.app

data class ConnectionOwnerSnapshot(
    val ownerUid: Int?,
    val ownerPackages: String?,
    val source: String,
    val status: String,
    val reason: String,
)
