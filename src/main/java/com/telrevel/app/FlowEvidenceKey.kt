/*
 * Builds one string key from a flow's protocol, addresses and ports, so the same tuple yields the
 * same key.
 */
package com.telrevel.app

import java.util.Locale

/** Comma-separated connection tuple identifying a flow. */
object FlowEvidenceKey {
    fun compose(
        protocol: String,
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int
    ): String = listOf(
        protocol.uppercase(Locale.ROOT),
        localAddress,
        localPort.toString(),
        remoteAddress,
        remotePort.toString()
    ).joinToString(",")

    fun fromEvent(event: FlowEvent): String = compose(
        event.protocol,
        event.localAddress,
        event.localPort,
        event.remoteAddress,
        event.remotePort
    )
}
