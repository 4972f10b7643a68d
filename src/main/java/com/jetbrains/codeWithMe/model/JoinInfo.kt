/*
 * Serializable value pairing a participant with a timestamp, token and name.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class JoinInfo(val participant: ClientInfo, val timestamp: Long, val token: String, val name: String)
