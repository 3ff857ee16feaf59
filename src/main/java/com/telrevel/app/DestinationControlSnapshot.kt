/*
 * One package's decision for a protocol, IPv4 address and port, with the time it was made.
 */
package com.telrevel.app

data class DestinationControlSnapshot(
    val packageName: String,
    val protocol: String,
    val ipv4: String,
    val port: Int,
    val decision: DestinationDecision,
    val decidedAtEpochMs: Long
) {
    val endpoint: String get() = "$ipv4:$port"
}
