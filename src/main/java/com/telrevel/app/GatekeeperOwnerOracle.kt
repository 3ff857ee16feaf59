/*
 * Runs a loopback-only TCP server that answers one-line queries asking which UID owns a
 * connection, for a caller given the port, token, epoch and UID from nativeArguments. Construction
 * resolves the selected package's UID and refuses shared UIDs. start spawns an accept thread that
 * hands each client to a bounded worker pool, and stop tears both down. Each request is checked
 * for version, token, epoch and field formats. Only flows matching the selected protocol, IPv4 and
 * port are looked up through ConnectivityManager; every other case answers OWNER_UNKNOWN or closes
 * without reply.
 */
package com.telrevel.app

import android.net.ConnectivityManager
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GatekeeperOwnerOracle(
    private val service: GatekeeperVpnService,
    private val selected: DestinationControlSnapshot,
) {
    private val random = SecureRandom()
    /**
     * 16 random bytes become 32 hex characters; requests carrying any other epoch are dropped, and
     * replies echo it.
     */
    val epoch: String = randomHex(16)
    /**
     * 64 hex characters, only ever compared and never written into a reply.
     */
    private val token: String = randomHex(32)
    private val running = AtomicBoolean(false)
    /**
     * Port 0 lets the system pick a free port; the 500 ms accept timeout lets the accept loop
     * recheck running.
     */
    private val server: ServerSocket =
        ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 500 }
    private val targetUid: Int
    private var acceptThread: Thread? = null
    /**
     * At most 4 threads and 32 queued clients; AbortPolicy throws when both are full, and the
     * accept loop then closes that socket.
     */
    private val executor = ThreadPoolExecutor(
        2,
        4,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(32),
        ThreadFactory { runnable -> Thread(runnable, "gatekeeper-owner-worker").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    init {
        try {
            val info = service.packageManager.getApplicationInfo(selected.packageName, 0)
            targetUid = info.uid
            // getApplicationInfo throws for an uninstalled package, so construction fails before
            // this check.
            require(targetUid >= 0 && targetUid != android.os.Process.INVALID_UID) { "Invalid target UID" }
            val packages = service.packageManager.getPackagesForUid(targetUid)
                ?.filter { it.isNotBlank() }
                ?.distinct()
                ?.sorted()
                .orEmpty()
            // A UID shared by two packages yields a two-element list and fails, so ownership by
            // UID can never be confused between packages.
            require(packages == listOf(selected.packageName)) { "Selected UID is shared or its package mapping cannot be proved" }
        } catch (error: Exception) {
            // The server socket is already bound; a failed construction releases it.
            runCatching { server.close() }
            throw error
        }
    }

    private fun randomHex(size: Int): String {
        val bytes = ByteArray(size)
        random.nextBytes(bytes)
        // Masking with 0xff turns byte -1 into "ff" rather than a sign-extended value.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Leading space lets the result be appended directly to an existing argument string.
     */
    fun nativeArguments(): String =
        " --gatekeeper-owner-port ${server.localPort}" +
            " --gatekeeper-owner-token $token" +
            " --gatekeeper-owner-epoch $epoch" +
            " --gatekeeper-target-uid $targetUid"

    @Synchronized
    fun start() {
        // A second start throws IllegalStateException rather than spawning another accept thread.
        check(running.compareAndSet(false, true)) { "Owner oracle already started" }
        acceptThread = Thread({
            while (running.get()) {
                try {
                    val socket = server.accept()
                    try {
                        // A client that stays silent past the read timeout or resets the
                        // connection only ends its own request.
                        executor.execute { try { handle(socket) } catch (_: IOException) {} }
                    } catch (_: RejectedExecutionException) {
                        socket.close()
                    }
                } catch (_: SocketTimeoutException) {
                } catch (_: SocketException) {
                    // A closed server socket, as after stop, ends the loop with running false.
                    if (running.get()) running.set(false)
                } catch (_: Exception) {
                }
            }
        }, "gatekeeper-owner-accept").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        // Clearing the flag first makes the accept loop treat the close's exception as shutdown;
        // shutdownNow then interrupts busy workers.
        running.set(false)
        runCatching { server.close() }
        executor.shutdownNow()
        acceptThread?.interrupt()
        acceptThread = null
    }

    /**
     * Reads byte by byte so nothing past the newline is consumed; gives null on EOF, no newline
     * within 256 bytes, or a non-printable byte.
     */
    private fun readBoundedLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        repeat(256) {
            val value = input.read()
            if (value == -1) return null
            if (value == '\n'.code) return out.toString(StandardCharsets.US_ASCII.name())
            if (value !in 32..126) return null
            out.write(value)
        }
        return null
    }

    // Request line: v1|epoch|token|sequence|protocol|sourceIp|sourcePort|destinationIp|destinationPort
    private fun handle(socket: Socket) {
        // use closes the socket on every early return, so a rejected request simply sees the
        // connection close.
        socket.use { client ->
        client.soTimeout = 350
        val line = readBoundedLine(client.getInputStream()) ?: return
        val parts = line.split('|')
        if (parts.size != 9 || parts[0] != "v1") return
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        if (!MessageDigest.isEqual(parts[2].toByteArray(StandardCharsets.US_ASCII), token.toByteArray(StandardCharsets.US_ASCII))) return
        if (!running.get() || parts[1] != epoch) return
        val sequence = parts[3]
        // The sequence is kept as text and only echoed back, so 20 digits never overflow a number.
        if (!sequence.matches(Regex("[0-9]{1,20}"))) return
        val protocol = parts[4]
        val sourceAddress = parts[5]
        val sourcePort = parts[6].toIntOrNull() ?: return
        val destinationAddress = parts[7]
        val destinationPort = parts[8].toIntOrNull() ?: return
        if (protocol !in setOf("TCP", "UDP")) return
        // The address must come back unchanged from parseIpv4, so only forms it reproduces exactly
        // are accepted.
        if (DestinationControlStore.parseIpv4(sourceAddress) != sourceAddress) return
        if (DestinationControlStore.parseIpv4(destinationAddress) != destinationAddress) return
        if (sourcePort !in 1..65535 || destinationPort !in 1..65535) return

        // Flows to any other destination get OWNER_UNKNOWN and uid -1 without a system query.
        val (status, uid) = if (protocol == selected.protocol && destinationAddress == selected.ipv4 && destinationPort == selected.port) {
            lookupOwner(protocol, sourceAddress, sourcePort, destinationAddress, destinationPort)
        } else {
            "OWNER_UNKNOWN" to -1
        }
        // Reply echoes the request fields after the version and epoch, then appends status and
        // uid, ending in a newline.
        val response = listOf("v1", epoch, sequence, protocol, sourceAddress, sourcePort.toString(), destinationAddress, destinationPort.toString(), status, uid.toString()).joinToString("|") + "\n"
        client.getOutputStream().apply {
            write(response.toByteArray(StandardCharsets.US_ASCII))
        }
        client.getOutputStream().flush()
        }
    }

    /**
     * Any exception, from address parsing or the system call, collapses to OWNER_UNKNOWN with uid
     * -1.
     */
    private fun lookupOwner(protocol: String, localIp: String, localPort: Int, remoteIp: String, remotePort: Int): Pair<String, Int> = try {
        val manager = service.getSystemService(ConnectivityManager::class.java)
        val uid = manager.getConnectionOwnerUid(
            if (protocol == "TCP") OsConstants.IPPROTO_TCP else OsConstants.IPPROTO_UDP,
            InetSocketAddress(InetAddress.getByName(localIp), localPort),
            InetSocketAddress(InetAddress.getByName(remoteIp), remotePort),
        )
        if (uid == android.os.Process.INVALID_UID || uid < 0) {
            "OWNER_UNKNOWN" to -1
        } else {
            val packages = service.packageManager.getPackagesForUid(uid)
                ?.filter { it.isNotBlank() }
                ?.distinct()
                ?.sorted()
                .orEmpty()
            // If the UID matches and maps only to the selected package, the status is
            // TARGET_OWNER_VERIFIED; a different UID whose nonempty package list excludes it gives
            // OWNER_OTHER; a UID with no packages gives OWNER_UNKNOWN with that uid.
            val target = uid == targetUid && packages == listOf(selected.packageName)
            val legitimateOther = uid != targetUid && packages.isNotEmpty() && selected.packageName !in packages
            (if (target) "TARGET_OWNER_VERIFIED" else if (legitimateOther) "OWNER_OTHER" else "OWNER_UNKNOWN") to uid
        }
    } catch (_: Exception) {
        "OWNER_UNKNOWN" to -1
    }
}
