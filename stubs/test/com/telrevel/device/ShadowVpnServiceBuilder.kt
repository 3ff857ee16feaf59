/*
 * STAND-IN for the device's tun interface: a Robolectric shadow of VpnService.Builder. The String
 * overloads of addAddress, addRoute and addDnsServer fail under Robolectric, and so do the app
 * filters (they ask the system's package service), so these record what was asked; the filters
 * still refuse a package that is not installed. establish() makes a named pipe (mkfifo) and opens it read-write, which blocks on
 * read as a tun does; writePacket lets the host side put one IP packet into it, one packet per
 * read.
 */
package com.telrevel.device

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder? = record("address=$address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder? = record("route=$address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder? = record("dns=$address")

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder? = record("allowed=${installed(packageName)}")

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder? = record("disallowed=${installed(packageName)}")

    private fun installed(packageName: String): String =
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0).packageName

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val fifo = File(Files.createTempDirectory("gatekeeper-tun").toFile(), "tun0")
        check(ProcessBuilder("mkfifo", fifo.absolutePath).start().waitFor() == 0) { "mkfifo failed" }
        tun = fifo
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @org.robolectric.annotation.RealObject
    private lateinit var realBuilder: VpnService.Builder

    private fun record(setting: String): VpnService.Builder {
        settings += setting
        return realBuilder
    }

    companion object {
        /** What the String overloads were asked for, across builders. */
        val settings = mutableListOf<String>()
        @Volatile
        private var tun: File? = null

        /** Writes one IP packet into the newest tun and gives the reader time to take it alone. */
        fun writePacket(packet: ByteArray) {
            FileOutputStream(checkNotNull(tun) { "no tun established" }).use { it.write(packet) }
            Thread.sleep(60)
        }
    }
}
