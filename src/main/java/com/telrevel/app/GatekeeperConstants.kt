/*
 * Holds shared compile-time settings: version, target package, tunnel MTU, forwarded TCP MSS,
 * restart delay and fallback DNS.
 */
package com.telrevel.app

object GatekeeperConstants {
    const val VERSION = "0.6.11"

    const val CHATGPT_PACKAGE = "com.openai.chatgpt"
    const val TUN_MTU = 1500

    const val FORWARD_TCP_MSS = 1360

    const val UNDERLAY_RESTART_DELAY_MS = 900L
    const val FORWARD_DNS_FALLBACK = "1.1.1.1"
}
