package com.telrevel.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun loads() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("drawable", app.resources.getResourceTypeName(R.drawable.gatekeeper_app_icon))
        val pi = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(81, pi.versionCode)
    }
}
