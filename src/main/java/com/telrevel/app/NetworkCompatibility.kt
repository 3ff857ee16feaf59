/*
 * Describes the active network by reading its capabilities and link properties from
 * ConnectivityManager and packing the transports and DNS settings into a
 * NetworkCompatibilitySnapshot.
 */
package com.telrevel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

object NetworkCompatibility {
    fun inspect(context: Context): NetworkCompatibilitySnapshot {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network: Network? = connectivity.activeNetwork
        // With no active network, both values are null. The result is then UNKNOWN, false, null
        // and an empty list.
        val capabilities = network?.let { connectivity.getNetworkCapabilities(it) }
        val linkProperties = network?.let { connectivity.getLinkProperties(it) }

        val transports = buildList {
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("WIFI")
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("CELLULAR")
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ETHERNET")
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("VPN")
        }.joinToString("+").ifBlank { "UNKNOWN" }

        return NetworkCompatibilitySnapshot(
            transport = transports,
            privateDnsActive = linkProperties?.isPrivateDnsActive == true,
            privateDnsServerName = linkProperties?.privateDnsServerName?.takeIf { it.isNotBlank() },
            dnsServers = linkProperties?.dnsServers?.map { it.hostAddress ?: it.toString() }.orEmpty(),
        )
    }
}
