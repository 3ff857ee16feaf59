/*
 * Carries one stored consent decision for a package, and maps that decision to the gatekeeper mode
 * enforcement should run in.
 */
package com.telrevel.app

data class ConsentControlSnapshot(
    val schema: String,
    val decision: ConsentDecision,
    val packageName: String,
    val appLabel: String,
    val scope: String,
    val persistence: String,
    val decidedAtEpochMs: Long,
    val allowOnceActive: Boolean,
) {
    /**
     * Both allow decisions give the forwarding mode, so this mode alone cannot tell ALLOW_ONCE
     * from ALLOW_ALWAYS.
     */
    fun expectedMode(): GatekeeperMode {
        return when (decision) {
            ConsentDecision.ALLOW_ONCE,
            ConsentDecision.ALLOW_ALWAYS,
            -> GatekeeperMode.FOCUSED_FORWARD
            ConsentDecision.BLOCK_ALWAYS -> GatekeeperMode.FOCUSED_BLOCK
        }
    }
}
