/*
 * Pairs a text with an optional tag (null by default) as a serializable LabelHolder.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class TaggedText(
    override val text: String,
    override val tag: String? = null,
) : LabelHolder
