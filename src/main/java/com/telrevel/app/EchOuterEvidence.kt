/*
 * Holds a flow's ECH outer server name and its actual name, defaulting to UNKNOWN.
 */
package com.telrevel.app

data class EchOuterEvidence(
    val outerServerName: String,
    val actualServerName: String = "UNKNOWN",
)
