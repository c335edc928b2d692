/*
 * Accepts a URI string only if it is https on dashboard.example on the default port with no user
 * info; unparsable input gives false.
 */
package com.zalleno.dashboard

import java.net.URI

internal object TrustedPage {
    const val ORIGIN = "https://dashboard.example"
    fun allows(value: String?): Boolean = try {
        val uri = URI(value.orEmpty())
        uri.scheme == "https" && uri.host == "dashboard.example" && (uri.port == -1 || uri.port == 443) && uri.rawUserInfo == null
    } catch (e: Exception) {
        false
    }
}
