/*
 * Holds one observed network flow as an immutable record: the owning app and UID, the connection
 * tuple, destination and service labels, the action taken, and identity, visibility, attribution
 * and byte-count details.
 */
package com.telrevel.app

/**
 * The initial visibility fields default to the current ones only at construction, so copy() with a
 * new appVisibility keeps the earlier initial value; count starts at 1.
 */
data class FlowEvent(
    val firstSeen: Long,
    val lastSeen: Long,
    val appLabel: String,
    val packageNames: String,
    val uid: Int,
    val protocol: String,
    val localAddress: String,
    val localPort: Int,
    val remoteAddress: String,
    val remotePort: Int,
    val destinationScope: String,
    val serviceLabel: String,
    val dnsQuestion: String?,
    val action: String,
    val identityDomain: String? = null,
    val identitySource: String? = null,
    val appVisibility: String = "UNKNOWN",
    val visibilitySource: String = "NOT_CAPTURED",
    val initialAppVisibility: String = appVisibility,
    val initialVisibilitySource: String = visibilitySource,
    val ownerUid: Int? = null,
    val ownerPackages: String? = null,
    val ownerUidSource: String = "NOT_CHECKED",
    val attributionStatus: String = "POLICY_ONLY",
    val backgroundSemantics: String = "NONE",
    val outboundBytesObserved: Long = 0L,
    val backgroundOutboundBytesObserved: Long = 0L,
    val remoteBytesObserved: Long = 0L,
    val remoteRelation: String = "NONE",
    val count: Int = 1
)
