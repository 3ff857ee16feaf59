/*
 * Reads the IP version from the first byte, then takes protocol, addresses and ports from an IPv4
 * or IPv6 header into a FlowKey, returning Malformed or Unsupported instead of throwing. The
 * packet's source fills the local fields and its destination the remote ones. The returned
 * transportOffset lets NetworkIntelligence.extractDnsQuestion locate the payload in the same
 * buffer.
 */
package com.telrevel.core

import java.net.InetAddress

object PacketParser {
    /**
     * length lets a reused buffer hold a shorter packet; it must lie in 1..packet.size, and the
     * version is the high nibble of byte 0.
     */
    fun parse(packet: ByteArray, length: Int = packet.size): PacketParseResult {
        if (length <= 0 || length > packet.size) {
            return PacketParseResult.Malformed("Invalid packet length")
        }
        return when ((packet[0].toInt() ushr 4) and 0x0f) {
            4 -> ipv4(packet, length)
            6 -> ipv6(packet, length)
            else -> PacketParseResult.Unsupported("Unsupported IP version")
        }
    }

    private fun ipv4(packet: ByteArray, length: Int): PacketParseResult {
        if (length < 20) return PacketParseResult.Malformed("IPv4 header too short")
        // The header length nibble counts 32-bit words, so 0x45 gives 20; the extra four bytes
        // guarantee both port fields can be read.
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        if (headerLength < 20 || length < headerLength + 4) {
            return PacketParseResult.Malformed("Invalid IPv4 header")
        }
        val protocol = TransportProtocol.fromIpNumber(packet[9].toInt() and 0xff)
            ?: return PacketParseResult.Unsupported("Unsupported IPv4 transport")
        // IPv4 addresses sit at bytes 12–15 and 16–19; getByAddress on raw bytes needs no lookup.
        val source = InetAddress.getByAddress(packet.copyOfRange(12, 16)).hostAddress
        val sourcePort = u16(packet, headerLength)
        val target = InetAddress.getByAddress(packet.copyOfRange(16, 20)).hostAddress
        val targetPort = u16(packet, headerLength + 2)
        return PacketParseResult.Flow(
            key = FlowKey(protocol, source, sourcePort, target, targetPort),
            ipVersion = 4,
            transportOffset = headerLength,
        )
    }

    private fun ipv6(packet: ByteArray, length: Int): PacketParseResult {
        // 44 covers the fixed 40-byte header plus the two 16-bit port fields.
        if (length < 44) return PacketParseResult.Malformed("IPv6 packet too short")
        // Extension headers are not traversed; only a directly following TCP or UDP header is accepted.
        val protocol = TransportProtocol.fromIpNumber(packet[6].toInt() and 0xff)
            ?: return PacketParseResult.Unsupported("IPv6 extension/transport unsupported")
        val source = InetAddress.getByAddress(packet.copyOfRange(8, 24)).hostAddress
        val sourcePort = u16(packet, 40)
        val target = InetAddress.getByAddress(packet.copyOfRange(24, 40)).hostAddress
        val targetPort = u16(packet, 42)
        return PacketParseResult.Flow(
            key = FlowKey(protocol, source, sourcePort, target, targetPort),
            ipVersion = 6,
            transportOffset = 40,
        )
    }

    private fun u16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
}
