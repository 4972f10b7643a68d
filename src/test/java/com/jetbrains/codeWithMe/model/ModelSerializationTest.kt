/*
 * Round-trips the connection and session models through the default Json. It then checks Info's
 * own serializer element by element: all sixteen elements are written when set, only the five
 * mandatory ones when the rest are left at their defaults, and all sixteen again with
 * encodeDefaults. It also checks that a missing field is reported exactly. A last test round-trips
 * JoinInfo and TaggedText and checks LabelHolder's paired names.
 */
package com.jetbrains.codeWithMe.model

import java.net.URI
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@OptIn(ExperimentalSerializationApi::class)
class ModelSerializationTest {
    private val client = ClientInfo("ann", "Ann", "ann@example.org")
    private val endpoint = ConnectionDescriptor("host.example.org", listOf("alias"), "main")

    @Test
    fun `connection and session models round-trip through JSON`() {
        val config = ConnectionConfig(
            name = "office", token = "t", url = URI("https://example.org/join?x=1"), relayUrl = URI("wss://relay.example.org"),
            proxy = UrlMapping(URI("http://a/"), URI("http://b/"), mapOf("X-Auth" to "1")),
            scopes = setOf(Permission("edit")), ports = listOf(client), port = 5990
        )
        // Equality after decoding requires every property, including the URIs and the nested
        // mapping, to survive encoding unchanged.
        assertEquals(config, Json.decodeFromString<ConnectionConfig>(Json.encodeToString(config)))
        val session = SessionInfo(setOf(Permission("read")), "s", listOf(client), nickname = "a")
        assertEquals(session, Json.decodeFromString<SessionInfo>(Json.encodeToString(session)))
        val session2 = SessionInfo2("title", endpoint, tags = listOf("x"))
        assertEquals(session2, Json.decodeFromString<SessionInfo2>(Json.encodeToString(session2)))
        val join = JoinInfo(client, 42L, "tok", "n")
        assertEquals(join, Json.decodeFromString<JoinInfo>(Json.encodeToString(join)))
        assertEquals(endpoint, Json.decodeFromString<ConnectionDescriptor>(Json.encodeToString(endpoint)))

        // The JSON omits token, url, proxy and port, so this holds only if at least one of them
        // has no default.
        assertThrows<MissingFieldException> {
            Json.decodeFromString<ConnectionConfig>("""{"name":"n","relayUrl":"x","scopes":[],"ports":[]}""")
        }
    }

    @Test
    fun `Info round-trips through its own serializer with optional elements set and left out`() {
        val serializer = FirstSerializers.serializer()
        val full = Info(
            "n", "Ann", endpoint, "note", "ann@example.org", "ann", "https://example.org", true, listOf("t"), "tok",
            Level("high"), setOf(Permission("edit")), false, "d", mapOf("k" to "v"), "wss://relay"
        )
        val fullJson = Json.encodeToString(serializer, full)
        assertEquals(full, Json.decodeFromString(serializer, fullJson))
        // Sixteen keys means every element was written, because each optional one differs from its
        // default; enabled counts too, since false is not null.
        assertEquals(16, Json.parseToJsonElement(fullJson).jsonObject.size)

        val minimal = Info("n", "Ann", endpoint, userName = "ann", url = "https://example.org")
        val minimalJson = Json.encodeToString(serializer, minimal)
        // Only the five elements without defaults appear, the ones whose bits make up Info's
        // REQUIRED mask.
        assertEquals(setOf("name", "displayName", "host", "userName", "url"), Json.parseToJsonElement(minimalJson).jsonObject.keys)
        assertEquals(minimal, Json.decodeFromString(serializer, minimalJson))
        val withDefaults = Json { encodeDefaults = true }
        // encodeDefaults makes shouldEncodeElementDefault return true, so the defaulted elements
        // are written as well, with nulls as JSON null.
        assertEquals(16, withDefaults.parseToJsonElement(withDefaults.encodeToString(serializer, minimal)).jsonObject.size)

        val missing = assertThrows<MissingFieldException> {
            Json.decodeFromString(serializer, """{"name":"n","host":{},"userName":"u","url":"x"}""")
        }
        // The seen mask lacks displayName's bit, so the check reports exactly that one field.
        assertEquals(listOf("displayName"), missing.missingFields)
    }

    @Test
    fun `JoinInfo and TaggedText use their holders, and labels answer under both names`() {
        val join = JoinInfo(client, 1L, "tok", "n")
        assertEquals(join, Json.decodeFromString(SecondSerializers.serializer(), Json.encodeToString(SecondSerializers.serializer(), join)))
        val tagged = TaggedText("hello", "greeting")
        val json = Json.encodeToString(ThirdSerializers.serializer(), tagged)
        // The JSON uses the text and tag names, not name and label.
        assertEquals(setOf("text", "tag"), Json.parseToJsonElement(json).jsonObject.keys)
        assertEquals(tagged, Json.decodeFromString(ThirdSerializers.serializer(), json))

        // Each implementor must override one pair of names. Overriding neither pair would make
        // text and name call each other until the stack overflows.
        val holders: List<LabelHolder> = listOf(tagged, NamedLabel("hello", "greeting"))
        for (holder in holders) {
            assertEquals(listOf("hello", "greeting", "hello", "greeting"), listOf(holder.text, holder.tag, holder.name, holder.label))
        }
    }
}
