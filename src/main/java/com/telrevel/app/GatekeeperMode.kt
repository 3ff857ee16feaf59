/*
 * Enumerates the modes: focused block or forward, whole-device forward, full-device drop.
 */
package com.telrevel.app

enum class GatekeeperMode {
    FOCUSED_BLOCK,
    FOCUSED_FORWARD,
    WHOLE_DEVICE_FORWARD,
    FULL_DEVICE_DROP,
}
