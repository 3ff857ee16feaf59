/*
 * Four states for a declaration's live check, including NOT_PERFORMED for when no check ran.
 */
package com.telrevel.app

enum class DeclarationLiveVerificationStatus {
    NOT_PERFORMED,
    LIVE_VERIFIED,
    LIVE_CHANGED,
    LIVE_UNAVAILABLE
}
