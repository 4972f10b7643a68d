/*
 * Holds one connection's settings as an immutable value that kotlinx.serialization can encode and
 * decode, with both URI fields passing through ConfigSerializer.
 */
package com.jetbrains.codeWithMe.model

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Only name, url, relayUrl, scopes and ports must be supplied, while token, proxy, description and
 * port default to null.
 */
@Serializable
data class ConnectionConfig(val name: String,
                            val token: String? = null,
                            @Serializable(with = ConfigSerializer::class) val url: URI,
                            @Serializable(with = ConfigSerializer::class) val relayUrl: URI,
                            val proxy: UrlMapping? = null,
                            val scopes: Set<Permission>,
                            val description: String? = null,
                            val ports: List<ClientInfo>,
                            val port: Int? = null) {
    
    companion object
}
