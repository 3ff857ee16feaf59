/*
 * Lets the health monitor send each event to write or response handling.
 */
package com.telrevel.app

/** Direction of an observed port-53 DNS transport event. */
enum class ForwardDnsTransportDirection {
    OUTBOUND_WRITE,
    REMOTE_RESPONSE
}
