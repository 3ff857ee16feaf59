package com.telrevel.app

/**
 * Possible outcomes of a build-time fetch of a cited policy source.
 */
enum class DeclarationBuildFetchStatus {
    NOT_PERFORMED,
    BUILD_FETCH_VERIFIED,
    BUILD_FETCH_CHANGED,
    BUILD_FETCH_UNAVAILABLE
}
