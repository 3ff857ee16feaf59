/*
 * Keeps fixed build-time records of fetching each cited policy source and checking it for required
 * markers. Callers find a source's record by exact URL through forUrl, which scans the constant
 * list.
 */
package com.telrevel.app

object DeclarationBuildEvidence {
    /**
     * Marks the records below as produced by fetching during the CI build, not on the device.
     */
    const val GENERATION_MODE: String = "CI_BUILD_FETCH"

    /**
     * Each entry keeps hashes of the raw response and canonical visible text, not the bytes
     * themselves; both entries here matched all 5 of 5 expected markers.
     */
    val sources: List<DeclarationBuildSourceEvidence> = listOf(
        DeclarationBuildSourceEvidence(
            sourceUrl = "https://developer.samsung.com/internet/privacy-policy-us.html",
            checkedAt = "2026-09-25T03:05:24.526914Z",
            buildCommit = "ef92196ca774e4c60fc09b38df0b4c9627ee0430",
            httpStatus = 200,
            status = DeclarationBuildFetchStatus.BUILD_FETCH_VERIFIED,
            rawResponseSha256 = "6adae4ee4a0349da2153d8492a47b74c5ccfc7759d615311a0d2f7431af1eb2b",
            canonicalTextSha256 = "bbe23292a9d0f218516e0c5d6ed228d9d1859e9b72a6de2659f329e6e2050b4c",
            responseBytes = 101476L,
            matchedMarkers = 5,
            expectedMarkers = 5,
            limitation = "CI fetched the cited public source and all required policy markers were present at build time. The full response bytes are not retained in the APK; hashes fingerprint the fetched response and canonical visible text only."
        ),
        DeclarationBuildSourceEvidence(
            sourceUrl = "https://www.samsung.com/us/account/privacy-policy/",
            checkedAt = "2026-09-25T03:05:26.096898Z",
            buildCommit = "ef92196ca774e4c60fc09b38df0b4c9627ee0430",
            httpStatus = 200,
            status = DeclarationBuildFetchStatus.BUILD_FETCH_VERIFIED,
            rawResponseSha256 = "a609d02a13d9841b4114efdd33f92ddb71f7e104817196516d1d2b5ca0d579e6",
            canonicalTextSha256 = "700add7a1bc92009e2d3cb08414f1cbd1480f85582d30ad4aa5c3dfe2df096cd",
            responseBytes = 394748L,
            matchedMarkers = 5,
            expectedMarkers = 5,
            limitation = "CI fetched the cited public source and all required policy markers were present at build time. The full response bytes are not retained in the APK; hashes fingerprint the fetched response and canonical visible text only."
        )
    )

    /**
     * Returns the first entry whose URL equals the argument exactly, so any difference such as a
     * missing trailing slash gives null.
     */
    fun forUrl(sourceUrl: String): DeclarationBuildSourceEvidence? =
        sources.firstOrNull { it.sourceUrl == sourceUrl }
}
