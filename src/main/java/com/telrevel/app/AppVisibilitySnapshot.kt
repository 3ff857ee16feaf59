/*
 * Holds a visibility state, the reason it was chosen, and its time.
 */
package com.telrevel.app

data class AppVisibilitySnapshot(
    val state: String,
    val source: String,
    val observedAt: Long,
)
