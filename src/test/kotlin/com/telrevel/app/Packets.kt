/*
 * Builds raw IPv4 packets and DNS query messages byte by byte for the tests, writing every
 * multi-byte field big-endian through put16.
 */
package com.telrevel.app

import java.io.ByteArrayOutputStream
import java.net.InetAddress

/** IPv4 packets as an app would send them into the tun. */
object Packets {
    /**
     * Source and destination must be IPv4 literals, because four address bytes go to offsets 12
     * and 16; protocol 17 gets an 8-byte UDP header and any other value a 20-byte TCP one. A UDP
     * packet with 4 payload bytes has total length 20 + 8 + 4 = 32.
     */
    fun ipv4(protocol: Int, source: String, sourcePort: Int, destination: String, destinationPort: Int, payload: ByteArray): ByteArray {
        val transport = if (protocol == 17) {
            ByteArray(8).also { udp ->
                put16(udp, 0, sourcePort); put16(udp, 2, destinationPort); put16(udp, 4, 8 + payload.size)
            }
        } else {
            ByteArray(20).also { tcp ->
                put16(tcp, 0, sourcePort); put16(tcp, 2, destinationPort); tcp[12] = 0x50; tcp[13] = 0x18
            }
        }
        val total = 20 + transport.size + payload.size
        val header = ByteArray(20)
        header[0] = 0x45; put16(header, 2, total); header[8] = 64; header[9] = protocol.toByte()
        InetAddress.getByName(source).address.copyInto(header, 12)
        InetAddress.getByName(destination).address.copyInto(header, 16)
        return header + transport + payload
    }

    fun dnsQuery(name: String, type: Int = 1): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written as its length byte and then its bytes, so "example.org" becomes 7,
        // example, 3, org before the zero terminator.
        name.split('.').forEach { label -> out.write(label.length); out.write(label.toByteArray()) }
        out.write(byteArrayOf(0, (type shr 8).toByte(), type.toByte(), 0, 1))
        return out.toByteArray()
    }

    private fun put16(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value shr 8).toByte()
        target[offset + 1] = value.toByte()
    }
}
