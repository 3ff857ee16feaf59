/*
 * Holds one persisted health record; summary joins the status and both server strings.
 */
package com.telrevel.app

data class ForwardDnsHealthSnapshot(
    val status: String,
    val selectedDns: String,
    val reportedDns: String,
    val detail: String,
    val observedAt: Long
) {
    fun summary(): String = "$status • selected=$selectedDns • reported=$reportedDns"
}
