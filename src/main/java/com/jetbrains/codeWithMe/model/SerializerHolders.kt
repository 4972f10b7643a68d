/*
 * Singletons that expose KSerializer instances for Info, JoinInfo and TaggedText; the Info one is
 * InfoSerializer, reached by suppressing its deprecation error.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object FirstSerializerHolder {
    @Suppress("DEPRECATION_ERROR")
    val serializer: KSerializer<Info> = InfoSerializer
}

object SecondSerializerHolder {
    val serializer: KSerializer<JoinInfo> = JoinInfo.serializer()
}

object ThirdSerializerHolder {
    val serializer: KSerializer<TaggedText> = TaggedText.serializer()
}
