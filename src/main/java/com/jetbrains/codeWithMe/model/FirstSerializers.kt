/*
 * Returns the Info serializer stored in FirstSerializerHolder, without creating its own.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object FirstSerializers {
    fun serializer(): KSerializer<Info> = FirstSerializerHolder.serializer
}
