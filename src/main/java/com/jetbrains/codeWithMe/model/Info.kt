/*
 * Info is a data class with five properties that have no default and eleven that do, and it is
 * serialized through InfoSerializer rather than a generated serializer. The file opts into
 * internal kotlinx.serialization API so that it can offer two hooks: a constructor that takes a
 * bitmask of the elements seen while decoding, and write$Self for encoding. Both rely on element
 * indices following the primary constructor's order, from 0 for name to 15 for relayUrl.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@file:Suppress("DEPRECATION_ERROR")

package com.jetbrains.codeWithMe.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

@Serializable(with = InfoSerializer::class)
data class Info(
    val name: String,
    val displayName: String,
    val host: HostEndpoint,
    val note: String? = null,
    val email: String? = null,
    val userName: String,
    val url: String,
    val readOnly: Boolean = false,
    val tags: List<String>? = null,
    val token: String? = null,
    val level: Level? = null,
    val permissions: Set<Permission>? = null,
    val enabled: Boolean? = null,
    val description: String? = null,
    val properties: Map<String, String>? = null,
    val relayUrl: String? = null
) {
    /**
     * Called by InfoSerializer with the bits of the elements it has seen. The unseen optional elements
     * arrive as null (readOnly as false), which are their defaults.
     */
    internal constructor(
        seen: Int, name: String?, displayName: String?, host: HostEndpoint?, note: String?, email: String?,
        userName: String?, url: String?, readOnly: Boolean, tags: List<String>?, token: String?, level: Level?,
        permissions: Set<Permission>?, enabled: Boolean?, description: String?, properties: Map<String, String>?,
        relayUrl: String?, @Suppress("UNUSED_PARAMETER") marker: SerializationConstructorMarker?
    ) : this(
        required(seen, name), displayName!!, host!!, note, email, userName!!, url!!, readOnly, tags, token, level,
        permissions, enabled, description, properties, relayUrl
    )

    companion object {
        // Bits 0, 1, 2, 5 and 6 (1+2+4+32+64 = 0x67) are the indices of name, displayName, host,
        // userName and url, the properties with no default.
        private const val REQUIRED = 0x67

        private fun <T> required(seen: Int, first: T?): T {
            // This runs as the first argument of the delegating call, before any of the !! checks,
            // so a missing mandatory element fails as MissingFieldException rather than
            // NullPointerException. For example, without displayName the mask is 0x65, which does
            // not equal 0x67.
            if (seen and REQUIRED != REQUIRED) throwMissingFieldException(seen, REQUIRED, InfoSerializer.descriptor)
            return first!!
        }

        /**
         * Writes each element by its index; an optional one only where it differs from its default or the
         * format asks for defaults.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun `write$Self`(self: Info, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            val serializers = InfoSerializer.childSerializers()
            with(self) {
                listOf(name, displayName, host, note, email, userName, url, readOnly, tags, token, level, permissions,
                    enabled, description, properties, relayUrl)
            }.forEachIndexed { index, value ->
                val default = if (index == 7) false else null
                // readOnly, at index 7, defaults to false, and every other defaulted element
                // defaults to null. An element equal to its default is skipped unless the
                // descriptor marks it as not optional or the format asks for defaults, as Json
                // does with encodeDefaults.
                if (!serialDesc.isElementOptional(index) || value != default
                    || output.shouldEncodeElementDefault(serialDesc, index)) {
                    output.encodeSerializableElement(serialDesc, index, serializers[index] as KSerializer<Any?>, value)
                }
            }
        }
    }
}
