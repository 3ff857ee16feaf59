/*
 * Outcome of parsing one packet: a Flow with its transport header offset, or an Unsupported or
 * Malformed reason.
 */
package com.telrevel.core

sealed interface PacketParseResult {
    data class Flow(
        val key: FlowKey,
        val ipVersion: Int,
        val transportOffset: Int,
    ) : PacketParseResult

    data class Unsupported(val reason: String) : PacketParseResult

    data class Malformed(val reason: String) : PacketParseResult
}
