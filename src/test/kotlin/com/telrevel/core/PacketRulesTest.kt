/*
 * Feeds hand-built packets from Packets, plus one raw IPv6 header, to PacketParser and
 * NetworkIntelligence, and checks the flow keys, rejections, DNS question text and destination
 * labels they produce.
 */
package com.telrevel.core

import com.telrevel.app.Packets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketRulesTest {
    /**
     * The cast throws if parse returns anything but a Flow, which fails the test.
     */
    private fun flow(packet: ByteArray) = PacketParser.parse(packet) as PacketParseResult.Flow

    @Test
    fun parsesIpv4AndIpv6FlowsWithSourceAsLocal() {
        val udp = flow(Packets.ipv4(17, "10.111.0.2", 40000, "203.0.113.10", 53, ByteArray(4)))
        assertEquals(FlowKey(TransportProtocol.UDP, "10.111.0.2", 40000, "203.0.113.10", 53), udp.key)
        // Offset 20 is the length of the IPv4 header that Packets.ipv4 always writes (first byte
        // 0x45, header length 5 words).
        assertEquals(20, udp.transportOffset)

        // Fills only the fields the assertions read: version 6, next header 6 (TCP) at offset 6,
        // destination address at bytes 24 to 39, and ports 40000 and 443 at bytes 40 to 43.
        val ipv6 = ByteArray(60).apply {
            this[0] = 0x60; this[6] = 6
            this[23] = 1; this[24] = 0x20; this[25] = 0x01; this[26] = 0x0d; this[27] = 0xb8.toByte(); this[39] = 2
            this[40] = 0x9c.toByte(); this[41] = 0x40; this[42] = 0x01; this[43] = 0xbb.toByte()
        }
        val tcp6 = flow(ipv6)
        assertEquals(TransportProtocol.TCP, tcp6.key.protocol)
        assertEquals(40000, tcp6.key.localPort)
        assertEquals(443, tcp6.key.remotePort)
        assertEquals("2001:db8:0:0:0:0:0:2", tcp6.key.remoteAddress)
        assertEquals(6, tcp6.ipVersion)
    }

    @Test
    fun rejectsShortUnknownAndBadLengthPacketsWithoutThrowing() {
        assertTrue(PacketParser.parse(byteArrayOf(0x45, 0, 0)) is PacketParseResult.Malformed)
        // A length of 0, and a length of 11 over a 10-byte array, must both come back Malformed
        // rather than throw.
        assertTrue(PacketParser.parse(ByteArray(20), 0) is PacketParseResult.Malformed)
        assertTrue(PacketParser.parse(ByteArray(10), 11) is PacketParseResult.Malformed)
        // Built as UDP, then the protocol byte is set to 1, which the parser reports as
        // Unsupported rather than Malformed.
        val icmp = Packets.ipv4(17, "10.111.0.2", 1, "203.0.113.10", 2, ByteArray(0)).apply { this[9] = 1 }
        assertTrue(PacketParser.parse(icmp) is PacketParseResult.Unsupported)
        assertTrue(PacketParser.parse(ByteArray(40).apply { this[0] = 0x50 }) is PacketParseResult.Unsupported)
        // A header length below 20 bytes is malformed, whatever follows.
        assertTrue(PacketParser.parse(ByteArray(40).apply { this[0] = 0x44; this[9] = 17 }) is PacketParseResult.Malformed)
    }

    @Test
    fun extractsDnsQuestionsFromQueriesOnly() {
        val query = Packets.ipv4(17, "10.111.0.2", 40000, "203.0.113.53", 53, Packets.dnsQuery("Api.Example.org", 28))
        assertEquals("Api.Example.org [AAAA]", NetworkIntelligence.extractDnsQuestion(query, query.size, flow(query)))

        // DNS over TCP starts with a two-byte length: 12 header bytes, 17 for the encoded name
        // cdn.example.net and 4 for type and class give 33.
        val tcpPayload = byteArrayOf(0, 33) + Packets.dnsQuery("cdn.example.net", 65)
        val tcp = Packets.ipv4(6, "10.111.0.2", 40001, "203.0.113.53", 53, tcpPayload)
        assertEquals("cdn.example.net [HTTPS]", NetworkIntelligence.extractDnsQuestion(tcp, tcp.size, flow(tcp)))

        // 0x81 at byte 2 sets the response bit, so no question is reported.
        val response = Packets.dnsQuery("example.org").apply { this[2] = 0x81.toByte() }
        val answer = Packets.ipv4(17, "10.111.0.2", 40000, "203.0.113.53", 53, response)
        assertNull(NetworkIntelligence.extractDnsQuestion(answer, answer.size, flow(answer)))

        // Byte 12 is the first label length; 0xc0 there turns it into a compression pointer, which
        // yields no question.
        val pointer = Packets.dnsQuery("example.org").apply { this[12] = 0xc0.toByte() }
        val compressed = Packets.ipv4(17, "10.111.0.2", 40000, "203.0.113.53", 53, pointer)
        assertNull(NetworkIntelligence.extractDnsQuestion(compressed, compressed.size, flow(compressed)))

        // Cutting 3 bytes removes part of the trailing type and class, so the question is
        // incomplete.
        val truncated = query.copyOf(query.size - 3)
        assertNull(NetworkIntelligence.extractDnsQuestion(truncated, truncated.size, flow(truncated)))
        val otherPort = Packets.ipv4(17, "10.111.0.2", 40000, "203.0.113.53", 5353, Packets.dnsQuery("example.org"))
        assertNull(NetworkIntelligence.extractDnsQuestion(otherPort, otherPort.size, flow(otherPort)))
    }

    @Test
    fun labelsDestinationScopeAndService() {
        assertEquals("This device", NetworkIntelligence.destinationScope("127.0.0.53"))
        assertEquals("Private/local network", NetworkIntelligence.destinationScope("192.168.1.20"))
        assertEquals("Private/local network", NetworkIntelligence.destinationScope("fd00::1"))
        assertEquals("Internet destination", NetworkIntelligence.destinationScope("203.0.113.10"))
        // Port 443 is labelled by transport, QUIC over UDP and TLS over TCP, while an unlisted
        // port falls back to the protocol and number.
        assertEquals("QUIC / HTTPS", NetworkIntelligence.serviceLabel(TransportProtocol.UDP, 443))
        assertEquals("HTTPS / app TLS", NetworkIntelligence.serviceLabel(TransportProtocol.TCP, 443))
        assertEquals("TCP port 8443", NetworkIntelligence.serviceLabel(TransportProtocol.TCP, 8443))
        // IPv6 endpoints are bracketed before the port, keeping the compressed address form they
        // were given.
        assertEquals("[2001:db8::1]:443", NetworkIntelligence.formatEndpoint("2001:db8::1", 443))
    }
}
