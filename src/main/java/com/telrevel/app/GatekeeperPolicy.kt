/*
 * Pairs a mode with an optional target package and display label.
 */
package com.telrevel.app

data class GatekeeperPolicy(
    val mode: GatekeeperMode,
    val packageName: String? = null,
    val appLabel: String? = null,
)
