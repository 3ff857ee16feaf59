/*
 * Possible states of the single stored destination rule.
 */
package com.telrevel.app

enum class DestinationDecision { HOLD, ALLOW_ONCE, ALLOW_ALWAYS, BLOCK_ALWAYS }
