package com.jetbrains.codeWithMe.example

import com.jetbrains.codeWithMe.model.ConnectionConfig
import com.jetbrains.codeWithMe.model.FirstSerializers
import com.jetbrains.codeWithMe.signature.CmsSignatureVerifier
import com.jetbrains.codeWithMe.signature.SignatureException2
import com.jetbrains.codeWithMe.signature.SignatureSettings
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.serialization.json.Json

/**
 * Usage: Example <config.json> <info.json> [<signed.cms> <root certificate, PEM or DER> <expected prefix>]
 *
 * Decodes a ConnectionConfig and an Info and prints each encoded again; given a CMS file, a root certificate
 * and the expected content prefix, verifies the CMS file and prints its payload.
 */
fun main(args: Array<String>) {
    val config = Json.decodeFromString<ConnectionConfig>(File(args[0]).readText())
    println(Json.encodeToString(config))
    val info = Json.decodeFromString(FirstSerializers.serializer(), File(args[1]).readText())
    println(Json.encodeToString(FirstSerializers.serializer(), info))
    if (args.size < 5) return

    val root = File(args[3]).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    try {
        val result = CmsSignatureVerifier(SignatureSettings(listOf(root)), true).verify(File(args[2]).readBytes(), args[4].toByteArray())
        println(String(result.payload()))
    } catch (e: SignatureException2) {
        println(e.message)
    }
}
