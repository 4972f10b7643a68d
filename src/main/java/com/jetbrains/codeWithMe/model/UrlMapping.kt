/*
 * Pairs a source URI with a target URI and a string-to-string header map, serializable with
 * kotlinx.serialization.
 */
package com.jetbrains.codeWithMe.model

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Both URI fields name ConfigSerializer because kotlinx.serialization has no built-in serializer
 * for java.net.URI.
 */
@Serializable
data class UrlMapping(
    @Serializable(ConfigSerializer::class)
    val fromUri: URI,
    @Serializable(ConfigSerializer::class)
    val toUri: URI,
    val headers: Map<String, String>
)
