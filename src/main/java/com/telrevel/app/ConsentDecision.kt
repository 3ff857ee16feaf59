/*
 * The three consent choices a user can record for one app.
 */
package com.telrevel.app

enum class ConsentDecision {
    ALLOW_ONCE,
    ALLOW_ALWAYS,
    BLOCK_ALWAYS,
}
