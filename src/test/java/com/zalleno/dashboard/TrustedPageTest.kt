/*
 * Checks that TrustedPage.allows accepts the dashboard origin and an explicit port 443 with a path
 * and query. It must reject plain http, a longer host, another port, user info, a space in the
 * path and null.
 */
package com.zalleno.dashboard

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrustedPageTest {
    @Test
    fun allowsTheDashboardOverHttpsOnly() {
        for (url in listOf(TrustedPage.ORIGIN, "https://dashboard.example:443/reports?day=1")) {
            assertTrue(url, TrustedPage.allows(url))
        }
        for (url in listOf(
            "http://dashboard.example", "https://dashboard.example.evil", "https://dashboard.example:8443",
            "https://user@dashboard.example", "https://dashboard.example/a b", null,
        )) {
            assertFalse(url, TrustedPage.allows(url))
        }
    }
}
