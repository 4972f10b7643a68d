/*
 * Serializable session record: title and host endpoint required, token, tags and note default to
 * null.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo2(
    val title: String,
    val endpoint: HostEndpoint,
    val token: String? = null,

    val tags: List<String>? = null,
    val note: String? = null
) {
    /**
     * Empty companion allows companion extension functions on SessionInfo2.
     */
    companion object {}
}
