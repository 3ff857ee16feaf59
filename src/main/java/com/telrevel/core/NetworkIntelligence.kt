/*
 * Turns parsed packet data into readable text: a service name for a protocol and port, a scope
 * class for an address, a bracketed endpoint string, and the name and record type of a DNS query
 * sent to port 53. extractDnsQuestion takes the Flow from PacketParser and uses its
 * transportOffset to find the DNS message in the same buffer. Every function is stateless and
 * returns fallback text or null instead of throwing.
 */
package com.telrevel.core

import java.net.InetAddress

object NetworkIntelligence {
    fun serviceLabel(protocol: TransportProtocol, port: Int): String = when (port) {
        22 -> "Secure shell (SSH)"
        53 -> "DNS"
        80 -> "Web (HTTP)"
        123 -> "Network time (NTP)"
        443 -> if (protocol == TransportProtocol.UDP) "QUIC / HTTPS" else "HTTPS / app TLS"
        465 -> "Secure email submission"
        587 -> "Email submission"
        853 -> "Encrypted DNS (DoT)"
        993 -> "Secure email (IMAPS)"
        995 -> "Secure email (POP3S)"
        3478, 3479, 3480, 3481 -> "Real-time connectivity (STUN/TURN)"
        5223, 5228 -> "Push / messaging transport"
        else -> "${protocol.name} port $port"
    }

    /**
     * A literal IP parses without a lookup, but a host name makes getByName resolve it; any
     * failure, including a malformed string, yields "Destination".
     */
    fun destinationScope(address: String): String = try {
        val parsed = InetAddress.getByName(address)
        when {
            parsed.isAnyLocalAddress || parsed.isLoopbackAddress -> "This device"
            parsed.isLinkLocalAddress || parsed.isSiteLocalAddress -> "Private/local network"
            // Java's site-local test covers only fec0::/10, so the fc/fd prefixes are matched as
            // text to catch IPv6 unique local addresses.
            address.lowercase().startsWith("fc") || address.lowercase().startsWith("fd") ->
                "Private/local network"
            else -> "Internet destination"
        }
    } catch (_: Exception) {
        "Destination"
    }

    /**
     * IPv6 literals contain colons, so they are bracketed to keep the port separable, as in
     * [2001:db8::1]:443.
     */
    fun formatEndpoint(address: String, port: Int): String =
        if (address.contains(':')) "[$address]:$port" else "$address:$port"

    fun extractDnsQuestion(
        packet: ByteArray,
        length: Int,
        flow: PacketParseResult.Flow,
    ): String? {
        val key = flow.key
        if (key.remotePort != 53) return null
        val dnsOffset = when (key.protocol) {
            TransportProtocol.UDP -> flow.transportOffset + 8
            TransportProtocol.TCP -> {
                if (length < flow.transportOffset + 20) return null
                // The TCP data offset is the high nibble of byte 12, counted in 32-bit words; a
                // byte of 0x50 gives 5 × 4 = 20 bytes.
                val headerLength = ((packet[flow.transportOffset + 12].toInt() ushr 4) and 0x0f) * 4
                if (headerLength < 20) return null
                // Skip the two-byte length prefix used by DNS over TCP.
                flow.transportOffset + headerLength + 2
            }
        }
        // The 12-byte DNS header must be present before its flags and question count are read.
        if (dnsOffset < 0 || length < dnsOffset + 12) return null
        val flags = u16(packet, dnsOffset + 2)
        // A set high flag bit marks a response, and a question count of zero leaves nothing to
        // read, so only queries with a question continue.
        if ((flags and 0x8000) != 0 || u16(packet, dnsOffset + 4) < 1) return null

        var cursor = dnsOffset + 12
        val labels = mutableListOf<String>()
        var encodedLength = 0
        while (cursor < length) {
            val labelLength = packet[cursor].toInt() and 0xff
            cursor++
            if (labelLength == 0) break
            // Compression pointers, oversized labels and truncated labels are rejected.
            if ((labelLength and 0xc0) != 0 || labelLength > 63 || cursor + labelLength > length) {
                return null
            }
            labels += buildString(labelLength) {
                for (index in 0 until labelLength) {
                    val byte = packet[cursor + index].toInt() and 0xff
                    append(if (byte in 33..126) byte.toChar() else '?')
                }
            }
            encodedLength += labelLength + 1
            if (encodedLength > 253) return null
            cursor += labelLength
        }
        // Running off the buffer without a zero terminator leaves cursor at length, so the
        // four-byte QTYPE/QCLASS check rejects it, as it does an empty root name.
        if (labels.isEmpty() || cursor + 4 > length) return null

        // QTYPE follows the query name.
        val type = u16(packet, cursor)
        val typeLabel = when (type) {
            1 -> "A"
            28 -> "AAAA"
            5 -> "CNAME"
            15 -> "MX"
            16 -> "TXT"
            33 -> "SRV"
            65 -> "HTTPS"
            else -> "TYPE$type"
        }
        return labels.joinToString(".") + " [$typeLabel]"
    }

    /**
     * Reads a big-endian 16-bit value; masking with 0xff stops negative bytes from sign-extending.
     */
    private fun u16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
}
