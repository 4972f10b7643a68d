/*
 * The generated serializer writes Permission("edit") as {"name":"edit"}.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class Permission(val name: String)
