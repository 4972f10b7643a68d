package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class JoinInfo(val participant: Participant, val timestamp: Long, val token: String, val name: String)
