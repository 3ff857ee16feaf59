/*
 * Finds which app owns a given TCP or UDP connection by asking ConnectivityManager for the owner
 * UID, then maps that UID to a comma-joined list of package names and compares it with an optional
 * expected UID. inspect() is the single entry point, and every outcome, including lookup failures,
 * comes back as a ConnectionOwnerSnapshot rather than an exception, with UNKNOWN status and a
 * reason code when no owner is found. Package names are cached per UID in a bounded LRU map
 * guarded by the object lock, and each lookup's duration is reported to PerformanceStats.
 */
package com.telrevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import android.os.SystemClock
import android.system.OsConstants
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale

object ConnectionOwnerProbe {
    private const val SOURCE = "ANDROID_CONNECTION_OWNER_UID"
    /**
     * Cached package lists stay valid for 60 seconds, and at most 96 UIDs are kept.
     */
    private const val PACKAGE_CACHE_MS = 60_000L
    private const val MAX_PACKAGE_CACHE = 96

    private data class PackageCacheEntry(
        val expiresAt: Long,
        val packages: String?
    )

    /**
     * The third constructor argument true orders entries by access, so removeEldestEntry drops the
     * least recently used UID once a 97th is added.
     */
    private val packageCache = object : LinkedHashMap<Int, PackageCacheEntry>(
        MAX_PACKAGE_CACHE,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PackageCacheEntry>?): Boolean =
            size > MAX_PACKAGE_CACHE
    }

    fun inspect(
        context: Context,
        protocol: String,
        localAddress: String,
        localPort: Int,
        remoteAddress: String,
        remotePort: Int,
        expectedUid: Int
    ): ConnectionOwnerSnapshot {
        // These early returns happen before started is set, so they record no lookup time.
        if (localPort < 0 || remotePort < 0) {
            return unknown("MISSING_PORT")
        }
        // Matching uses Locale.ROOT, so lowercase "tcp" works the same on every device locale.
        val ipProtocol = when (protocol.uppercase(Locale.ROOT)) {
            "TCP" -> OsConstants.IPPROTO_TCP
            "UDP" -> OsConstants.IPPROTO_UDP
            else -> return unknown("UNSUPPORTED_PROTOCOL")
        }
        val started = System.nanoTime()
        return try {
            val local = InetSocketAddress(InetAddress.getByName(localAddress), localPort)
            val remote = InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort)
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val uid = manager.getConnectionOwnerUid(ipProtocol, local, remote)
            if (uid == Process.INVALID_UID || uid < 0) {
                unknown("CONNECTION_NOT_FOUND_OR_NOT_OBSERVABLE")
            } else {
                val packages = packagesForUid(context, uid)
                // A negative expectedUid means nothing to compare; for example owner 10123 gives
                // MATCH with expectedUid 10123, MISMATCH with 10200 and OBSERVED with -1.
                val status = when {
                    expectedUid < 0 -> "OBSERVED"
                    uid == expectedUid -> "MATCH"
                    else -> "MISMATCH"
                }
                val reason = when (status) {
                    "OBSERVED" -> "OWNER_UID_OBSERVED_WITHOUT_FOCUSED_POLICY_UID"
                    "MATCH" -> "OWNER_UID_MATCHES_FOCUSED_POLICY_UID"
                    else -> "OWNER_UID_DIFFERS_FROM_FOCUSED_POLICY_UID"
                }
                ConnectionOwnerSnapshot(uid, packages, SOURCE, status, reason)
            }
        } catch (error: SecurityException) {
            // Only the exception class name enters the reason, so a subclass shows up as, say,
            // ILLEGAL_ARGUMENT:NumberFormatException.
            unknown("SECURITY_EXCEPTION:" + error.javaClass.simpleName)
        } catch (error: IllegalArgumentException) {
            unknown("ILLEGAL_ARGUMENT:" + error.javaClass.simpleName)
        } catch (error: Throwable) {
            unknown("LOOKUP_ERROR:" + error.javaClass.simpleName)
        } finally {
            // Runs after successes and every caught failure alike.
            PerformanceStats.recordOwnerLookup(System.nanoTime() - started)
        }
    }

    @Synchronized
    private fun packagesForUid(context: Context, uid: Int): String? {
        val now = SystemClock.elapsedRealtime()
        val cached = packageCache[uid]
        // An entry still counts as fresh at exactly its expiry time.
        if (cached != null && cached.expiresAt >= now) {
            return cached.packages
        }
        // Blanks and duplicates are dropped and names sorted, so [b, a, a] becomes "a,b"; a null
        // or empty result becomes null.
        val packages = context.packageManager.getPackagesForUid(uid)
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?.sorted()
            ?.joinToString(",")
            ?.ifBlank { null }
        // Null results are cached too, so a UID with no packages is not queried again for 60
        // seconds.
        packageCache[uid] = PackageCacheEntry(now + PACKAGE_CACHE_MS, packages)
        return packages
    }

    private fun unknown(reason: String): ConnectionOwnerSnapshot =
        ConnectionOwnerSnapshot(null, null, SOURCE, "UNKNOWN", reason)
}
