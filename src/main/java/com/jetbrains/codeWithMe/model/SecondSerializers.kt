/*
 * Returns the JoinInfo serializer stored in SecondSerializerHolder, without creating its own.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object SecondSerializers {
    fun serializer(): KSerializer<JoinInfo> = SecondSerializerHolder.serializer
}
