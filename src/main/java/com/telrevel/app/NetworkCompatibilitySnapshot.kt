/*
 * Holds the DNS state seen on the current connection and renders it two ways: as a compact
 * key=value line for evidence records and as a paragraph of warning text for the user.
 */
package com.telrevel.app

data class NetworkCompatibilitySnapshot(
    val transport: String,
    val privateDnsActive: Boolean,
    val privateDnsServerName: String?,
    val dnsServers: List<String>
) {
    /**
     * Only the Private DNS flag decides the warning. The server name and the server list never
     * affect it.
     */
    val hasDnsCompatibilityWarning: Boolean
        get() = privateDnsActive

    fun evidenceDetail(): String =
        buildString {
            append("transport=$transport")
            append("; privateDnsActive=$privateDnsActive")
            append("; privateDnsServerName=${privateDnsServerName ?: "UNKNOWN"}")
            // An empty server list joins to an empty string, which ifBlank replaces with UNKNOWN,
            // so this field is never left empty.
            append("; dnsServers=${dnsServers.joinToString(",").ifBlank { "UNKNOWN" }}")
        }

    fun warningText(): String =
        buildString {
            append("Android Private/Secure DNS is active on the current ")
            append(transport)
            append(" connection. ")
            if (!privateDnsServerName.isNullOrBlank()) {
                append("Server: ")
                append(privateDnsServerName)
                append(". ")
            }
            append("Gatekeeper can start, but carrier/device DNS services can conflict with its local VPN forwarding path. ")
            append("If the selected app loses internet, disable the carrier/device Private or Secure DNS service and retry. ")
            append("This warning does not mean Gatekeeper can prove a conflict before traffic is tested.")
        }
}
