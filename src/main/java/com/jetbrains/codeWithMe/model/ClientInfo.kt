/*
 * Serializable client identity: a required user name, with optional display name and email.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Missing displayName or email fields decode as null through their defaults.
 */
@Serializable
data class ClientInfo(val userName: String, val displayName: String? = null, val email: String? = null)
