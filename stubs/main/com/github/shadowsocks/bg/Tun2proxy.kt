/*
 * STAND-IN for tun2proxy's Android JNI entry point (the native forwarding engine). It forwards
 * nothing. It reads IP packets from the tun descriptor named by --tun-fd and writes the event
 * spool lines that ForwardEvidenceObserver tails: SESSION on a flow's first packet, DNS for a
 * query to port 53, OUTBOUND with each packet's payload byte count. For a flow that matches the
 * exact-destination control file it asks the owner oracle once (OWNER_RESULT), then writes
 * DESTHOLD while the decision is HOLD and DESTRESULT with the result the decision gives. run
 * blocks until stop is called.
 */
package com.github.shadowsocks.bg

import com.telrevel.core.NetworkIntelligence
import com.telrevel.core.PacketParseResult
import com.telrevel.core.PacketParser
import com.telrevel.core.TransportProtocol
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object Tun2proxy {
    private var channel: FileChannel? = null
    private var stopRequested = false

    @JvmStatic
    fun run(cliArgs: String, tunMtu: Char): Int {
        val args = cliArgs.trim().split(Regex("\\s+")).zipWithNext().toMap()
        val tunFd = args["--tun-fd"]?.toIntOrNull() ?: return -1
        val eventFile = File(args["--gatekeeper-event-file"] ?: return -1)
        val controlFile = args["--gatekeeper-control-file"]?.let(::File)
        // A fresh descriptor of the same tun, so stop can close it without closing the caller's.
        val tun = FileInputStream("/proc/self/fd/$tunFd").channel
        synchronized(this) {
            if (stopRequested) {
                stopRequested = false
                tun.close()
                return 0
            }
            channel = tun
        }
        val buffer = ByteBuffer.allocate(tunMtu.code)
        val flows = HashMap<String, String>()
        var ownerSequence = 0L
        try {
            while (true) {
                buffer.clear()
                val length = tun.read(buffer)
                if (length < 0) break
                val packet = buffer.array()
                val flow = PacketParser.parse(packet, length) as? PacketParseResult.Flow ?: continue
                val key = flow.key
                val protocol = key.protocol.name
                val now = System.currentTimeMillis()
                val tuple = "$protocol|${key.localAddress}|${key.localPort}|${key.remoteAddress}|${key.remotePort}"
                val spool = mutableListOf<String>()
                if (tuple !in flows) {
                    flows[tuple] = "NEW"
                    spool += "SESSION|$now|$tuple"
                }
                NetworkIntelligence.extractDnsQuestion(packet, length, flow)?.let { question ->
                    spool += "DNS|$now|${question.substringBefore(" [")}|${key.remoteAddress}|${key.remotePort}"
                }
                val payload = length - flow.transportOffset - transportHeaderLength(packet, length, flow)
                if (payload > 0) spool += "OUTBOUND|$now|$tuple|$payload"
                val rule = controlFile?.takeIf { it.exists() }?.readText()?.trim()?.split('|')
                if (rule != null && rule.size == 5 && rule[0] == "v1" && rule[1] == protocol &&
                    rule[2] == key.remoteAddress && rule[3] == key.remotePort.toString()
                ) {
                    if (flows[tuple] == "NEW") {
                        val status = askOwner(args, ++ownerSequence, protocol, key.localAddress, key.localPort, key.remoteAddress, key.remotePort)
                        spool += "OWNER_RESULT|$now|$tuple|$status"
                    }
                    val result = when (rule[4]) {
                        "HOLD" -> "HOLD"
                        "ALLOW_ONCE", "ALLOW_ALWAYS" -> rule[4]
                        else -> "BLOCKED_BEFORE_REMOTE_FORWARD"
                    }
                    if (flows[tuple] != result) {
                        flows[tuple] = result
                        spool += (if (result == "HOLD") "DESTHOLD" else "DESTRESULT") + "|$now|$tuple|$result"
                    }
                } else if (flows[tuple] == "NEW") {
                    flows[tuple] = "SEEN"
                }
                // Opened by path for every batch, so a spool the observer has rotated away is
                // followed by a fresh active file, as the native side does.
                FileOutputStream(eventFile, true).use { out ->
                    out.write(spool.joinToString("") { "$it\n" }.toByteArray(Charsets.US_ASCII))
                }
            }
        } catch (_: java.nio.channels.ClosedChannelException) {
        } finally {
            synchronized(this) { channel = null }
            tun.close()
        }
        return 0
    }

    @JvmStatic
    fun stop(): Int {
        synchronized(this) {
            val current = channel
            if (current == null) stopRequested = true else current.close()
        }
        return 0
    }

    private fun transportHeaderLength(packet: ByteArray, length: Int, flow: PacketParseResult.Flow): Int = when {
        flow.key.protocol == TransportProtocol.UDP -> 8
        length < flow.transportOffset + 20 -> length - flow.transportOffset
        else -> ((packet[flow.transportOffset + 12].toInt() ushr 4) and 0x0f) * 4
    }

    // Request and reply lines as GatekeeperOwnerOracle reads and writes them.
    private fun askOwner(
        args: Map<String, String>,
        sequence: Long,
        protocol: String,
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int,
    ): String {
        val port = args["--gatekeeper-owner-port"]?.toIntOrNull() ?: return "OWNER_UNKNOWN"
        val request = listOf(
            "v1", args["--gatekeeper-owner-epoch"], args["--gatekeeper-owner-token"], sequence,
            protocol, localAddress, localPort, remoteAddress, remotePort
        ).joinToString("|") + "\n"
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1_000)
                socket.soTimeout = 1_000
                socket.getOutputStream().write(request.toByteArray(Charsets.US_ASCII))
                val reply = socket.getInputStream().bufferedReader(Charsets.US_ASCII).readLine().orEmpty().split('|')
                reply.getOrNull(8)?.takeIf { reply.size == 10 } ?: "OWNER_UNKNOWN"
            }
        }.getOrDefault("OWNER_UNKNOWN")
    }
}
