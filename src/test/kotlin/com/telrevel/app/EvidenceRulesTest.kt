/*
 * Checks that the evidence signing and archive code rejects any altered input. The first test
 * signs a portable assertion, checks that both verifiers accept it, and then shows three cases
 * that each fail: a changed signature timestamp, a changed canonical payload, and a changed key
 * record in the continuity preferences. The second test stages one segment and exports an archive,
 * then flips a bit in the archive so verification fails. It then commits the export to the chain,
 * so a repeat commit is refused and the next build links back to it.
 */
package com.telrevel.app

import android.app.Application
import com.telrevel.device.GatekeeperDevice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class EvidenceRulesTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        GatekeeperDevice.setUp(app)
        // Runs after the device setup, so each test starts with no receipts.
        EvidenceReceiptStore.clear(app)
    }

    /**
     * Lower-case hex with two digits per byte, so a 32-byte digest becomes a 64-character string,
     * the form stage expects for the segment hash.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun signedAssertionChecksFailOnAnyChange() {
        val assertion = PortableEvidenceAssertionBuilder.build(app, GatekeeperPolicy(GatekeeperMode.FOCUSED_BLOCK))
        val signed = DeviceEvidenceSigner.signAssertionJson(app, assertion.json)
        assertTrue(signed.message, signed.valid)
        assertTrue(PortableEvidenceAssertionVerifier.verify(signed.json).valid)

        // Used only to read the untouched payload; each change below parses signed.json again, so
        // the changes never stack.
        val root = JSONObject(signed.json)
        // Only the timestamp changes and nothing is signed again, so the signature check must
        // fail.
        val resigned = JSONObject(signed.json).apply { getJSONObject("device_signature").put("signed_at_epoch_ms", 1L) }
        assertFalse(DeviceEvidenceSigner.verifySignedJson(resigned.toString()).valid)
        // A single trailing space is enough to fail verification.
        val payload = JSONObject(signed.json).apply { put("canonical_payload", root.getString("canonical_payload") + " ") }
        assertFalse(PortableEvidenceAssertionVerifier.verify(payload.toString()).valid)

        // Another key under the same install breaks continuity, and signing is refused.
        app.getSharedPreferences("gatekeeper-device-key-continuity-v1", 0).edit().putString("trusted_key_id_sha256", "0".repeat(64)).commit()
        val refused = DeviceEvidenceSigner.signAssertionJson(app, assertion.json)
        assertFalse(refused.valid)
        // The refusal message doubles as the assertion message, so a failure shows the actual
        // text.
        assertTrue(refused.message, refused.message.startsWith("device-key continuity check failed"))
    }

    @Test
    fun archiveVerificationRejectsChangedBytesAndTheChainRefusesAReplayedLink() {
        // One pipe-separated SESSION line, the same form as the engine spool lines used in the
        // other tests.
        val segment = File(app.cacheDir, "sealed").apply { writeText("SESSION|1|TCP|10.111.0.2|40001|203.0.113.10|443\n") }
        val staged = NativeEvidenceArchiveHandoff.stage(app, segment, 1L, sha256(segment.readBytes()), segment.length())
        assertTrue(staged.error.orEmpty(), staged.staged)
        // Export has nothing to pack unless staging has left this one pending segment.
        assertEquals(1, NativeEvidenceArchiveHandoff.snapshot(app).pendingSegmentCount)

        val bundle = NativeEvidenceArchiveExport.build(app)
        assertTrue(NativeEvidenceArchiveExport.verify(bundle.zipBytes).valid)
        // Flips the lowest bit of the middle byte of a copy. For a 1,000-byte zip that is index
        // 500. The original bytes stay intact for the commit below.
        val changed = bundle.zipBytes.copyOf().apply { this[size / 2] = (this[size / 2].toInt() xor 1).toByte() }
        assertFalse(NativeEvidenceArchiveExport.verify(changed).valid)

        // The first commit of this link is accepted.
        assertTrue(NativeEvidenceArchiveChainStore.commitSuccessfulExport(app, bundle.exportChain, bundle.archiveSha256, bundle.manifestPayloadSha256, bundle.signatureKeyIdSha256))
        // Committing the same link again must throw, because its sequence is already taken.
        val replay = assertThrows(IllegalArgumentException::class.java) {
            NativeEvidenceArchiveChainStore.commitSuccessfulExport(app, bundle.exportChain, bundle.archiveSha256, bundle.manifestPayloadSha256, bundle.signatureKeyIdSha256)
        }
        assertEquals("ARCHIVE_CHAIN_SEQUENCE_RACE", replay.message)
        // The next build links to the committed archive and takes the next sequence number.
        val next = NativeEvidenceArchiveExport.build(app)
        assertEquals(2L, next.exportChain.sequence)
        assertEquals(bundle.archiveSha256, next.exportChain.previousArchiveSha256)
    }
}
