// Stands in for the verification backend's file storage: signs upload policies for presigned
// form uploads and parses the multipart/form-data bodies that carry the files.
package com.gallaza.stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One part of a multipart/form-data body. */
internal class FormPart(val name: String, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/**
 * Parses a multipart/form-data body: the boundary comes from [contentType], each part needs a
 * Content-Disposition form-data name. Null when the body is not such a form.
 */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<FormPart>? {
    if (contentType == null || !contentType.trim().startsWith("multipart/form-data", ignoreCase = true)) return null
    val boundary = contentType.split(';').map { it.trim() }
        .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substring("boundary=".length)?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
    val s = String(body, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
    val delimiter = "--$boundary"
    var pos = s.indexOf(delimiter).takeIf { it >= 0 } ?: return null
    val parts = ArrayList<FormPart>()
    while (true) {
        pos += delimiter.length
        if (s.startsWith("--", pos)) return parts
        if (!s.startsWith("\r\n", pos)) return null
        val headEnd = s.indexOf("\r\n\r\n", pos).takeIf { it >= 0 } ?: return null
        val headers = s.substring(pos, headEnd).split("\r\n").filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val end = s.indexOf("\r\n$delimiter", headEnd + 4).takeIf { it >= 0 } ?: return null
        val disposition = headers["content-disposition"] ?: return null
        val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return null
        parts += FormPart(String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8), headers["content-type"],
            s.substring(headEnd + 4, end).toByteArray(Charsets.ISO_8859_1))
        pos = end + 2
    }
}

/** Issues and checks upload policies: Base64 JSON {key, expiration}, signed with HMAC-SHA256 under a secret made at start. */
internal class PolicySigner {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun policy(key: String, expires: Instant): String {
        val json = JsonObject().apply { addProperty("key", key); addProperty("expiration", expires.toString()) }
        return Base64.getEncoder().encodeToString(json.toString().toByteArray(Charsets.UTF_8))
    }

    fun sign(policy: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(policy.toByteArray(Charsets.UTF_8)))
    }

    fun signatureMatches(policy: String, signature: String): Boolean =
        MessageDigest.isEqual(sign(policy).toByteArray(Charsets.UTF_8), signature.trim().toByteArray(Charsets.UTF_8))

    /** The policy's key and expiry, or null when it cannot be read. */
    fun read(policy: String): Pair<String, Instant>? = try {
        val json = JsonParser.parseString(String(Base64.getDecoder().decode(policy.trim()), Charsets.UTF_8)).asJsonObject
        json.get("key").asString to Instant.parse(json.get("expiration").asString)
    } catch (e: Exception) {
        null
    }
}
