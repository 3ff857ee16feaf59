/*
 * Only TCP (6) and UDP (17) are known; fromIpNumber returns null for any other IP protocol number.
 */
package com.telrevel.core

enum class TransportProtocol(val ipNumber: Int) {
    TCP(6),
    UDP(17);

    companion object {
        fun fromIpNumber(value: Int): TransportProtocol? =
            entries.firstOrNull { it.ipNumber == value }
    }
}
