/*
 * Identifies a flow by transport protocol plus its local and remote address-port pairs.
 */
package com.telrevel.core

data class FlowKey(
    val protocol: TransportProtocol,
    val localAddress: String,
    val localPort: Int,
    val remoteAddress: String,
    val remotePort: Int,
)
