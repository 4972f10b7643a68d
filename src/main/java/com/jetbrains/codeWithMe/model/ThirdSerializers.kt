/*
 * Returns the TaggedText serializer stored in ThirdSerializerHolder, without creating its own.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object ThirdSerializers {
    fun serializer(): KSerializer<TaggedText> = ThirdSerializerHolder.serializer
}
