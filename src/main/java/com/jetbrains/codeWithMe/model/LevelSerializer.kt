/*
 * Encodes a Level as a bare string holding its name and turns any string back into a Level, so
 * Level("high") becomes "high" and back again.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a Level as its name.
 */
object LevelSerializer : KSerializer<Level> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.jetbrains.codeWithMe.model.Level", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Level) = encoder.encodeString(value.name)

    /**
     * The decoded text is accepted without any check.
     */
    override fun deserialize(decoder: Decoder): Level = Level(decoder.decodeString())
}
