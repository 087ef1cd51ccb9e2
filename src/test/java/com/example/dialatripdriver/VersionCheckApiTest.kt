package com.example.dialatripdriver

import org.junit.Assert.assertTrue
import org.junit.Test

class VersionCheckApiTest {
    @Test
    fun versionNamesCompareByNumberPerPart() {
        assertTrue(VersionCheckApi.compareVersionNames("1.5.2", "1.10.0") < 0)
        assertTrue(VersionCheckApi.compareVersionNames("1.6", "1.5.9") > 0)
        assertTrue(VersionCheckApi.compareVersionNames("1.5.2", "1.5.2.0") == 0)
    }
}
