/*
 * Serializable record of an optional host, alias list and label; omitted fields decode as null.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionDescriptor(
  val host: String? = null,
  val aliases: List<String>? = null,
  val label: String? = null
)

/**
 * Another name for the same type, so values are interchangeable.
 */
typealias HostEndpoint = ConnectionDescriptor
