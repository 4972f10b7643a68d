package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Serialized name-label pair; an absent label decodes as null by default.
 */
@Serializable
data class NamedLabel(override val name: String, override val label: String? = null) : LabelHolder
