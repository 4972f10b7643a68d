/*
 * Converts Info values to and from kotlinx.serialization encoders and decoders as a structure of
 * 16 elements. serialize hands the field writing to Info.`write$Self` between beginStructure and
 * endStructure. deserialize reads the elements either in order or through an index loop, sets one
 * bit in `seen` for each element it reads, and passes that mask to the Info constructor. init must
 * fill the string table before it builds the descriptor, because the descriptor's names come from
 * decodeString. Call sites obtained from CallSiteBootstrap are linked on first use and cached in
 * Linkage cells that every deserialize call shares.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "TYPE_MISMATCH")

package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.CallSiteBootstrap
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * HIDDEN level makes this object invisible to Kotlin source, so callers cannot name it directly.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object InfoSerializer : GeneratedSerializer<Info> {
  /**
   * Holds 20 entries filled by init from two character blobs; decodeString reads one entry the
   * first time that entry is needed.
   */
  private val encodedStrings: Array<String?>
  /**
   * Cache parallel to encodedStrings; a slot stays null until decodeString resolves the same
   * index.
   */
  private val decodedStrings: Array<String?>
  /**
   * Serial name plus 16 element names and their optional flags, built at the end of init.
   */
  override val descriptor: SerialDescriptor
  
  /**
   * Position in this array is the element index used in deserialize and in the descriptor, so
   * reordering it breaks the mapping; elements that may hold null use nullable wrappers.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    StringSerializer,
    HostEndpoint.serializer(),
    StringSerializer.nullable,
    StringSerializer.nullable,
    StringSerializer,
    StringSerializer,
    BooleanSerializer,
    ArrayListSerializer(StringSerializer).nullable,
    StringSerializer.nullable,
    LevelSerializer.nullable,
    LinkedHashSetSerializer(Permission.serializer()).nullable,
    BooleanSerializer.nullable,
    StringSerializer.nullable,
    LinkedHashMapSerializer(StringSerializer, StringSerializer).nullable,
    StringSerializer.nullable
  )
  
  /**
   * Decodes one Info and tracks every element it reads in the `seen` bitmask; exceptions raised
   * along the flow are routed through the linked failure call sites.
   */
  override fun deserialize(decoder: Decoder): Info {
    // Every linked call receives this seed together with its own per-site key.
    val seed = 47109903320752L
    val descriptor = this.descriptor
    // Value of the linked call site; decoding only tests it for null
    val flowKey = linkFlowKey(-9024268293094615532L, seed)
    // `reading` ends the index loop once DECODE_DONE arrives, and `closeStructure` decides whether
    // endStructure runs.
    var reading = true
    var closeStructure = true
    // Bit i is set when element i is read; for example, reading only elements 0, 2 and 7 gives 1
    // or 4 or 128 = 133.
    var seen = 0
    var name: String? = null
    var displayName: String? = null
    var host: HostEndpoint? = null
    var note: String? = null
    var email: String? = null
    var userName: String? = null
    var url: String? = null
    // Starts at false because the element is a non-null Boolean; every other field starts at null
    // until it is decoded.
    var readOnly = false
    var tags: List<String>? = null
    var token: String? = null
    var level: Level? = null
    var permissions: Set<Permission>? = null
    var enabled: Boolean? = null
    var description: String? = null
    var properties: Map<String, String>? = null
    var relayUrl: String? = null
    val beginStructureDecoder = decoder.beginStructure(descriptor)
    // True when the linked value is null or the decoder reports that elements arrive in
    // declaration order.
    val sequential = try {
      flowKey == null || beginStructureDecoder.decodeSequentially()
    } catch (e: UnknownFieldException) {
      // The caught exception goes to the site in cell 2, and whatever that site returns is thrown
      // and caught again here.
      val failure = try {
        throw linkSequentialFailure(e, -9023510741422780575L, seed)
      } catch (inner: UnknownFieldException) {
        inner
      }
      // The caught result then goes to the site in cell 3, and that site's result is what leaves
      // the method.
      throw linkSequentialRethrow(failure, -9023510741422780575L, seed)
    }
    // In sequential mode all 16 elements are read in index order, so `seen` ends as 65535, every
    // low 16 bits set.
    if (sequential) {
      name = beginStructureDecoder.decodeStringElement(descriptor, 0)
      seen = seen or 1
      displayName = beginStructureDecoder.decodeStringElement(descriptor, 1)
      seen = seen or 2
      // The earlier value of `host` is passed as the previous value the decoder may merge into.
      host = beginStructureDecoder.decodeSerializableElement(descriptor, 2, HostEndpoint.serializer(), host)
      seen = seen or 4
      note = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, note)
      seen = seen or 8
      email = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 4, StringSerializer, email)
      seen = seen or 16
      userName = beginStructureDecoder.decodeStringElement(descriptor, 5)
      seen = seen or 32
      url = beginStructureDecoder.decodeStringElement(descriptor, 6)
      seen = seen or 64
      readOnly = beginStructureDecoder.decodeBooleanElement(descriptor, 7)
      seen = seen or 128
      tags = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), tags)
      seen = seen or 256
      token = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 9, StringSerializer, token)
      seen = seen or 512
      level = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 10, LevelSerializer, level)
      seen = seen or 1024
      permissions = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Permission.serializer()), permissions)
      seen = seen or 2048
      enabled = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, enabled)
      seen = seen or 4096
      description = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, description)
      seen = seen or 8192
      properties = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), properties)
      seen = seen or 16384
      relayUrl = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 15, StringSerializer, relayUrl)
      seen = seen or 32768
    }
    // The index loop runs when the decoder is not sequential, or when the linked value is null.
    if (!sequential || flowKey == null) {
      var index: Int
      LOOP@ while (true) {
        try {
          if (!reading) break@LOOP
        } catch (e: UnknownFieldException) {
          throw linkLoopFailure(e, -9023510741422780575L, seed)
        }
        // Returns the next element index present in the input, or DECODE_DONE when none remain.
        index = beginStructureDecoder.decodeElementIndex(descriptor)
        try {
          if (flowKey == null) {
            // Without the linked value the structure is left open
            closeStructure = false
            break@LOOP
          }
        } catch (e: UnknownFieldException) {
          val failure = try {
            throw linkIndexFailure(e, -9023510741422780575L, seed)
          } catch (inner: UnknownFieldException) {
            inner
          }
          throw linkIndexRethrow(failure, -9023510741422780575L, seed)
        }
        // Each index stores its field and its bit; DECODE_DONE clears `reading` so the next pass
        // stops; any index outside 0..15 throws UnknownFieldException carrying that index.
        when (index) {
          CompositeDecoder.DECODE_DONE -> reading = false
          0 -> {
            name = beginStructureDecoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            displayName = beginStructureDecoder.decodeStringElement(descriptor, 1)
            seen = seen or 2
          }
          2 -> {
            host = beginStructureDecoder.decodeSerializableElement(descriptor, 2, HostEndpoint.serializer(), host)
            seen = seen or 4
          }
          3 -> {
            note = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, note)
            seen = seen or 8
          }
          4 -> {
            email = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 4, StringSerializer, email)
            seen = seen or 16
          }
          5 -> {
            userName = beginStructureDecoder.decodeStringElement(descriptor, 5)
            seen = seen or 32
          }
          6 -> {
            url = beginStructureDecoder.decodeStringElement(descriptor, 6)
            seen = seen or 64
          }
          7 -> {
            readOnly = beginStructureDecoder.decodeBooleanElement(descriptor, 7)
            seen = seen or 128
          }
          8 -> {
            tags = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), tags)
            seen = seen or 256
          }
          9 -> {
            token = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 9, StringSerializer, token)
            seen = seen or 512
          }
          10 -> {
            level = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 10, LevelSerializer, level)
            seen = seen or 1024
          }
          11 -> {
            permissions = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Permission.serializer()), permissions)
            seen = seen or 2048
          }
          12 -> {
            enabled = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, enabled)
            seen = seen or 4096
          }
          13 -> {
            description = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, description)
            seen = seen or 8192
          }
          14 -> {
            properties = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), properties)
            seen = seen or 16384
          }
          15 -> {
            relayUrl = beginStructureDecoder.decodeNullableSerializableElement(descriptor, 15, StringSerializer, relayUrl)
            seen = seen or 32768
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // endStructure is skipped only when the index loop cleared `closeStructure`.
    if (closeStructure) {
      beginStructureDecoder.endStructure(descriptor)
    }
    // The `seen` mask comes first, then the 16 element values in descriptor order, then a trailing
    // null.
    return Info(seen, name, displayName, host, note, email, userName, url, readOnly, tags, token, level, permissions, enabled, description, properties, relayUrl, null)
  }
  
  /**
   * Opens the structure, lets Info write its own fields against this descriptor, then closes the
   * structure.
   */
  override fun serialize(encoder: Encoder, value: Info) {
    val descriptor = this.descriptor
    val beginStructureEncoder = encoder.beginStructure(descriptor)
    Info.`write$Self`(value, beginStructureEncoder, descriptor)
    beginStructureEncoder.endStructure(descriptor)
  }

  init {
    // This seed is passed to every decodeString call below.
    val seed = 129961144887908L
    // Unpacks the two length-prefixed string blobs into the encoded string table
    val table = arrayOfNulls<String>(20)
    var count = 0
    // The first blob is read in length-prefixed segments; its first segment is 7 characters long,
    // from `segment` below.
    var blob = "~>f.:(4\u0007~>f.:(5\u0007~>f.:(6#\u001c1\u0093\u00dd\u00e5\u00d2\u0000sXS\u0009t\u00f1\u00ec\u00c2\u00c9A\u0089\u00aavs`\u0009~\u00bcV\u00f4\u0081\u00fbd\u00eas\u00e5\u008f\u009f\u0004a(\u0090z\u000b\u000f\u00c4\u0008\u00fbM\u0087\u00deq<\u00b6\u00f8\u0004;\u0017\u0003C\u0004[\u00a3\u00ce\u00c4\u0005:k\u009d\u0093\u00af"
    var blobLength = blob.length
    var segment = '\u0007'.code
    var offset = -1
    var key = 28
    var lastBlob = false
    // Each pass advances `offset` past the length character, so the first pass copies blob[0, 7),
    // then the character at 7 gives the next length and the next copy starts at 8.
    while (true) {
      offset++
      val chars = blob.substring(offset, offset + segment).toCharArray()
      var pos = 0
      do {
        // The mask is chosen by position modulo 7 and combined with the blob's key, so equal
        // characters at different positions decode differently.
        val mask = when (pos % 7) {
          0 -> 23
          1 -> 76
          2 -> 15
          3 -> 65
          4 -> 67
          5 -> 80
          else -> 24
        }
        chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
        pos++
      } while (pos < chars.size)
      // Interned so that equal names share one String instance.
      table[count++] = String(chars).intern()
      offset += segment
      // While characters remain, the one at `offset` is the length of the next segment.
      if (offset < blobLength) {
        segment = blob[offset].code
        continue
      }
      // After the second blob is used up, the loop stops; `lastBlob` allows exactly one switch.
      if (lastBlob) break
      // The second blob starts with a segment of 8 characters and uses key 113.
      blob = ")\u00f1)\u00c6_\u00a2.>\u00038\u00eb\u0002\u0008zr\u00a0t\u00eb/\u0098}\u0004\u009b\u00f0\\\u00b7\u0005|\u00d8\u00ack\u0000\u0005\u00c3\u0084]\u00ab\u0082\u000bh,\u00b3\u00b6\u00deB\u00c3~\u001aW%\u0007\u00a5\u00ae\u00ae\u0083\u0009\u001c\u008b\u000b\u00b5\u008d\u009f\u008ca\u00d0Oh\u00ee*`\u000aJC\u00ea\u00b3G]z\u00bc\u00c0\u0012\u0008\u00d5\u00ddX\u0084n\u00af\u00c6\$"
      blobLength = blob.length
      segment = '\b'.code
      offset = -1
      key = 113
      lastBlob = true
    }
    encodedStrings = table
    decodedStrings = arrayOfNulls(20)
    // Each element takes its name from decodeString, with a slot, key and seed; `true` marks
    // elements 3, 4 and 7 through 15 as optional, while 0, 1, 2, 5 and 6 are required.
    descriptor = PluginGeneratedSerialDescriptor(decodeString(270528480 - 24507, 270528480 - 23653, seed.toInt()), this, 16).apply {
      addElement(decodeString(270528480 - 24510, -270528480 - -4466, seed.toInt()), false)
      addElement(decodeString(270528480 - 24509, 270528480 - 19275, seed.toInt()), false)
      addElement(decodeString(270528480 - 24512, 270528480 - 12351, seed.toInt()), false)
      addElement(decodeString(270528480 - 24511, -270528480 - -13396, seed.toInt()), true)
      addElement(decodeString(270528480 - 24498, 270528480 - 23304, seed.toInt()), true)
      addElement(decodeString(270528480 - 24497, 270528480 - 1670, seed.toInt()), false)
      addElement(decodeString(270528480 - 24500, -270528480 - -26781, seed.toInt()), false)
      addElement(decodeString(270528480 - 24499, -270528480 - -13751, seed.toInt()), true)
      addElement(decodeString(270528480 - 24502, 270528480 - 25337, seed.toInt()), true)
      addElement(decodeString(270528480 - 24501, 270528480 - 12483, seed.toInt()), true)
      addElement(decodeString(270528480 - 24504, 270528480 - 25590, seed.toInt()), true)
      addElement(decodeString(270528480 - 24503, -270528480 + 0, seed.toInt()), true)
      addElement(decodeString(270528480 - 24490, 270528480 + 3588, seed.toInt()), true)
      addElement(decodeString(270528480 - 24489, 270528480 - 7458, seed.toInt()), true)
      addElement(decodeString(270528480 - 24492, -270528480 - -19076, seed.toInt()), true)
      addElement(decodeString(270528480 - 24491, 270528480 - 25896, seed.toInt()), true)
    }
  }

  /**
   * Returns its argument unchanged.
   */
  private fun sameFailure(failure: UnknownFieldException): UnknownFieldException = failure

  // Decodes an entry of the string table once and caches it
  private fun decodeString(slot: Int, key: Int, seed: Int): String {
    // Keeps the low 16 bits of slot xor seed xor a constant; the result must fall within 0..19 or
    // the table lookup throws.
    val index = (slot xor seed xor 0xffffba42.toInt()) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first stored character picks a shift from this 256-entry table, and
      // 255 falls to the default of 62.
      val shift = when (chars[0].code and 0xff) {
        0 -> 103; 1 -> 217; 2 -> 185; 3 -> 22; 4 -> 145; 5 -> 46; 6 -> 66; 7 -> 179
        8 -> 108; 9 -> 81; 10 -> 214; 11 -> 120; 12 -> 188; 13 -> 157; 14 -> 198; 15 -> 160
        16 -> 152; 17 -> 221; 18 -> 175; 19 -> 118; 20 -> 226; 21 -> 106; 22 -> 191; 23 -> 171
        24 -> 124; 25 -> 201; 26 -> 11; 27 -> 200; 28 -> 69; 29 -> 151; 30 -> 255; 31 -> 61
        32 -> 93; 33 -> 155; 34 -> 215; 35 -> 99; 36 -> 177; 37 -> 40; 38 -> 87; 39 -> 6
        40 -> 224; 41 -> 84; 42 -> 180; 43 -> 232; 44 -> 100; 45 -> 178; 46 -> 170; 47 -> 190
        48 -> 109; 49 -> 104; 50 -> 216; 51 -> 181; 52 -> 25; 53 -> 122; 54 -> 85; 55 -> 153
        56 -> 115; 57 -> 95; 58 -> 209; 59 -> 176; 60 -> 15; 61 -> 7; 62 -> 3; 63 -> 9
        64 -> 1; 65 -> 38; 66 -> 53; 67 -> 208; 68 -> 56; 69 -> 220; 70 -> 147; 71 -> 78
        72 -> 199; 73 -> 51; 74 -> 235; 75 -> 182; 76 -> 16; 77 -> 58; 78 -> 77; 79 -> 4
        80 -> 210; 81 -> 254; 82 -> 50; 83 -> 107; 84 -> 36; 85 -> 203; 86 -> 5; 87 -> 101
        88 -> 72; 89 -> 54; 90 -> 94; 91 -> 111; 92 -> 39; 93 -> 143; 94 -> 174; 95 -> 82
        96 -> 193; 97 -> 211; 98 -> 194; 99 -> 148; 100 -> 187; 101 -> 83; 102 -> 28; 103 -> 8
        104 -> 135; 105 -> 162; 106 -> 242; 107 -> 18; 108 -> 236; 109 -> 79; 110 -> 24; 111 -> 112
        112 -> 251; 113 -> 137; 114 -> 119; 115 -> 239; 116 -> 196; 117 -> 91; 118 -> 14; 119 -> 184
        120 -> 241; 121 -> 70; 122 -> 192; 123 -> 123; 124 -> 55; 125 -> 97; 126 -> 88; 127 -> 247
        128 -> 96; 129 -> 158; 130 -> 71; 131 -> 65; 132 -> 102; 133 -> 130; 134 -> 183; 135 -> 159
        136 -> 12; 137 -> 42; 138 -> 73; 139 -> 86; 140 -> 186; 141 -> 141; 142 -> 125; 143 -> 98
        144 -> 59; 145 -> 10; 146 -> 127; 147 -> 222; 148 -> 245; 149 -> 206; 150 -> 41; 151 -> 167
        152 -> 121; 153 -> 13; 154 -> 246; 155 -> 47; 156 -> 189; 157 -> 113; 158 -> 164; 159 -> 140
        160 -> 240; 161 -> 128; 162 -> 156; 163 -> 34; 164 -> 231; 165 -> 197; 166 -> 150; 167 -> 168
        168 -> 205; 169 -> 202; 170 -> 126; 171 -> 32; 172 -> 129; 173 -> 64; 174 -> 133; 175 -> 33
        176 -> 249; 177 -> 26; 178 -> 67; 179 -> 27; 180 -> 52; 181 -> 37; 182 -> 132; 183 -> 142
        184 -> 17; 185 -> 223; 186 -> 219; 187 -> 233; 188 -> 63; 189 -> 114; 190 -> 204; 191 -> 238
        192 -> 68; 193 -> 131; 194 -> 80; 195 -> 218; 196 -> 248; 197 -> 139; 198 -> 173; 199 -> 89
        200 -> 90; 201 -> 74; 202 -> 110; 203 -> 144; 204 -> 45; 205 -> 229; 206 -> 138; 207 -> 212
        208 -> 149; 209 -> 60; 210 -> 116; 211 -> 35; 212 -> 21; 213 -> 49; 214 -> 253; 215 -> 76
        216 -> 169; 217 -> 48; 218 -> 207; 219 -> 29; 220 -> 75; 221 -> 43; 222 -> 237; 223 -> 195
        224 -> 146; 225 -> 213; 226 -> 225; 227 -> 243; 228 -> 234; 229 -> 228; 230 -> 31; 231 -> 136
        232 -> 244; 233 -> 2; 234 -> 19; 235 -> 117; 236 -> 30; 237 -> 57; 238 -> 166; 239 -> 154
        240 -> 105; 241 -> 20; 242 -> 161; 243 -> 163; 244 -> 134; 245 -> 230; 246 -> 23; 247 -> 227
        248 -> 172; 249 -> 44; 250 -> 0; 251 -> 92; 252 -> 252; 253 -> 250; 254 -> 165
        else -> 62
      }
      // The low byte of key xor seed, minus the shift, seeds the even-position key; wrapping keeps
      // it in 0..255, so low byte 10 with shift 103 gives -93 + 256 = 163.
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of the mixed value, minus the same shift, seeds the odd-position key, with
      // the same wrap.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep their own running key. After each character, that key is
      // rotated right by 3 within 8 bits and XORed with the decoded character, so every output
      // character depends on the earlier ones of the same parity. For example, a key of 1 rotates
      // to 32.
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        } else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      // Stored once, so later calls for the same index return the cached string without decoding
      // it again.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * Links cell 0 on first use to a call site of type (long, long) returning String and invokes it
   * with the key and seed. A linking failure is stored in the cell and rethrown by get() on every
   * later call.
   */
  private fun linkFlowKey(key: Long, seed: Long): String? {
    var linked: Linkage? = Linkage.cells.get(0)
    if (linked == null) {
      linked = try {
        Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flowKeyType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(0, null, error)
      }
    }
    try {
      // invokeExact needs the call shape to match the site type exactly, which site() checks when
      // linking; anything thrown is rethrown unchanged through pass.
      return (linked.get() as CallSite).target.invokeExact(key, seed) as String?
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Cell 1 caches the static CallSiteBootstrap.bootstrap handle. Reflective lookup failures are
   * turned into the matching LinkageError before they are stored.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked: Linkage? = Linkage.cells.get(1)
    if (linked == null) {
      linked = try {
        Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "bootstrap", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(error))
      } catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
    }
    return linked.get() as MethodHandle
  }

  /**
   * Lookup, String, MethodType returning CallSite: the shape the bootstrap lookup requires.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  /**
   * Two primitive longs returning String, matching the arguments linkFlowKey passes.
   */
  private fun flowKeyType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(String::class.java, parameters)
  }

  /**
   * An object and two primitive longs returning UnknownFieldException, shared by every failure
   * site in cells 2 to 6.
   */
  private fun failureType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(UnknownFieldException::class.java, parameters)
  }

  /**
   * Links and caches the failure site for `cell` just as linkFlowKey does for cell 0; the cell
   * must lie within 0..6, the size of the cell array.
   */
  private fun linkFailure(cell: Int, failure: Any?, key: Long, seed: Long): UnknownFieldException {
    var linked: Linkage? = Linkage.cells.get(cell)
    if (linked == null) {
      linked = try {
        Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(cell, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as UnknownFieldException
    } catch (thrown: Throwable) {
      throw Linkage.pass(thrown)
    }
  }

  /**
   * Each wrapper fixes a distinct cell, so every catch point in deserialize has its own site.
   */
  private fun linkSequentialFailure(failure: Any?, key: Long, seed: Long): UnknownFieldException =
    linkFailure(2, failure, key, seed)

  private fun linkSequentialRethrow(failure: Any?, key: Long, seed: Long): UnknownFieldException =
    linkFailure(3, failure, key, seed)

  private fun linkIndexFailure(failure: Any?, key: Long, seed: Long): UnknownFieldException =
    linkFailure(4, failure, key, seed)

  private fun linkIndexRethrow(failure: Any?, key: Long, seed: Long): UnknownFieldException =
    linkFailure(5, failure, key, seed)

  private fun linkLoopFailure(failure: Any?, key: Long, seed: Long): UnknownFieldException =
    linkFailure(6, failure, key, seed)

  // Lazily linked call sites, one cell per site
  private class Linkage(val value: Any?, val error: LinkageError?) {
    // Rethrows a stored linking error on every call, so a failed link is never retried.
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * Seven cells: 0 holds the flow-key site, 1 the bootstrap handle, and 2 to 6 the failure
       * sites.
       */
      val cells = AtomicReferenceArray<Linkage>(7)

      /**
       * compareAndSet installs a value only into an empty cell; when threads race, the first value
       * stored wins and every caller gets that same instance back.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      /**
       * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
       * CallSite whose target type equals the requested type at arguments[2]. Errors pass through
       * as they are, and any other throwable is wrapped in BootstrapMethodError.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup. It then passes
       * the bootstrap result through an identity handle typed by the class in arguments[2], which
       * casts the result to that class.
       */
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Returns the cause when it is already a LinkageError. Otherwise it maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
       * Error types, and anything else to IncompatibleClassChangeError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The cause is the original cause when present, or else the reflective exception itself.
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * Always throws its argument; the declared return type lets callers write `throw pass(x)`,
       * which marks the branch as ending there.
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
