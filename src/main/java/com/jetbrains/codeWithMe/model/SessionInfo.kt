/*
 * Holds a session's permissions, name and participants, plus optional nickname and email, for
 * serialization.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Nickname and email have null defaults, so input without them still decodes.
 */
@Serializable
data class SessionInfo (
  val permissions: Set<Permission>,
  val name: String,
  val participants: List<ClientInfo>,
  val nickname: String? = null,
  val email: String? = null,
)
