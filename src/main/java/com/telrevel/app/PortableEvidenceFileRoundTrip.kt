/*
 * Saves generated evidence JSON to a document URI, reads it back, and runs several checks on the
 * stored bytes. They must match the input exactly and decode as stable UTF-8. They must also pass
 * assertion verification, and pass DeviceEvidenceSigner verification when a "device_signature" key
 * appears. Any exception, including a provider that returns no stream, becomes an invalid result
 * with zeroed fields.
 */
package com.telrevel.app

import android.content.Context
import android.net.Uri
import java.security.MessageDigest

object PortableEvidenceFileRoundTrip {
    fun writeAndVerify(context: Context, uri: Uri, json: String): PortableEvidenceFileRoundTripResult {
        val expected = json.toByteArray(Charsets.UTF_8)
        return try {
            // Mode "wt" truncates, so bytes left from a longer earlier document cannot trail the
            // new content.
            context.contentResolver.openOutputStream(uri, "wt")
                ?.use { output ->
                    output.write(expected)
                    output.flush()
                }
                ?: throw IllegalStateException("document output stream unavailable")
            // A fresh input stream reads back what the provider actually stored, not the in-memory
            // array.
            val saved = context.contentResolver.openInputStream(uri)
                ?.use { it.readBytes() }
                ?: throw IllegalStateException("document input stream unavailable")
            val exact = saved.contentEquals(expected)
            val savedText = String(saved, Charsets.UTF_8)
            // Same round-trip test as the verifier's decodeUtf8. Invalid bytes would change on
            // re-encoding.
            val stableText = savedText.toByteArray(Charsets.UTF_8).contentEquals(saved)
            val assertion = if (stableText) PortableEvidenceAssertionVerifier.verify(savedText) else null
            // A plain substring search on the raw text. A document without the key is judged on
            // the assertion alone.
            val hasDeviceSignature = stableText && savedText.contains("\"device_signature\"")
            val signature = if (hasDeviceSignature) {
                DeviceEvidenceSigner.verifySignedJson(savedText)
            } else {
                null
            }
            val valid = exact && stableText && assertion?.valid == true &&
                (!hasDeviceSignature || signature?.valid == true)
            // The branch order reports only the first failing check: bytes, then encoding, then
            // assertion, then signature.
            val message = when {
                !exact -> "saved document bytes differ from generated JSON"
                !stableText -> "saved document is not stable UTF-8"
                assertion?.valid != true -> assertion?.message ?: "assertion verification unavailable"
                hasDeviceSignature && signature?.valid != true ->
                    signature?.message ?: "device signature verification unavailable"
                else -> "PASS"
            }
            PortableEvidenceFileRoundTripResult(
                valid = valid,
                message = message,
                jsonUtf8Bytes = saved.size,
                fileSha256 = sha256(saved),
                exactBytesMatch = exact,
                assertionVerification = assertion,
                deviceSignatureVerification = signature
            )
        } catch (error: Throwable) {
            PortableEvidenceFileRoundTripResult(
                valid = false,
                message = error.message ?: error.javaClass.simpleName,
                jsonUtf8Bytes = 0,
                fileSha256 = "UNKNOWN",
                exactBytesMatch = false,
                assertionVerification = null,
                deviceSignatureVerification = null
            )
        }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
