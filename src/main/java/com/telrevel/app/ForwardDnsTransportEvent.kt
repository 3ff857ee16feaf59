/*
 * Records one forwarded DNS transport event: direction, time, protocol, flow key and remote
 * endpoint.
 */
package com.telrevel.app

data class ForwardDnsTransportEvent(
    val direction: ForwardDnsTransportDirection,
    val observedAt: Long,
    val protocol: String,
    val flowKey: String,
    val remoteAddress: String,
    val remotePort: Int,
)
