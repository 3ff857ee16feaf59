/*
 * Holds one observation of the best non-VPN Internet network; summary() renders every field except
 * observedAt as one line.
 */
package com.telrevel.app

data class BypassPathHealthSnapshot(
    val status: String,
    val network: String,
    val candidateCount: Int,
    val internetCapability: Boolean,
    val validated: Boolean,
    val observedAt: Long
) {
    fun summary(): String =
        "$status • network=$network • candidates=$candidateCount • " +
            "internet=$internetCapability • validated=$validated"
}
