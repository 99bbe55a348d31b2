package com.example.helipass

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Iso15693Tag
import stubs.Iso15693Tag.Kind
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class TagJobsTest {

    private val uid = "E0040150A1B2C3D4"
    /**
     * NfcWriter.BASE_URL followed by the UID in the E0… order that inspect reports.
     */
    private val url = "https://helipass.example/t/$uid"

    /**
     * containsAll rather than equality, since the screen holds other texts too.
     */
    private fun Phone.assertShows(vararg expected: String) {
        val texts = texts()
        assertTrue("expected ${expected.toList()} on $texts", texts.containsAll(expected.toList()))
    }

    @Test
    fun inspectShowsUidUrlFormatAndButtonAndWritesNothing() {
        val phone = Phone()
        val expected = mapOf(
            Kind.Ndef to listOf("Tag is already NDEF-formatted. Existing data will be overwritten.", "Write to tag"),
            Kind.Formatable to listOf("Tag is blank. Android will format it as NDEF before writing.", "Format & write"),
            Kind.Raw to listOf(
                "Tag is a raw ISO 15693 chip. The app will write the NFC Forum Type 5 layout " +
                    "(capability container + NDEF TLV) directly.",
                "Format & write",
            ),
        )
        for ((kind, labels) in expected) {
            val tag = Iso15693Tag(uid, kind)
            // A copy, because memory is the live array, and an Ndef tag already holds a capability
            // container from its init, so zeros would be the wrong baseline.
            val before = tag.memory.copyOf()
            phone.tap(tag)
            phone.assertShows(uid, url, *labels.toTypedArray())
            assertArrayEquals(before, tag.memory)
        }
    }

    @Test
    fun wrongTagShowsItsTechsAndDropsAnArmedWrite() {
        val phone = Phone()
        val raw = Iso15693Tag(uid, Kind.Raw)
        phone.tap(raw)
        // This arms a write; the NfcA tap must drop it, so the next tap of the raw tag only
        // inspects again and its memory stays all zero.
        phone.press("Format & write")
        phone.tap(Iso15693Tag("0102030A", Kind.NfcA))
        phone.assertShows("Tag is not Type V", "0102030A", "NfcA")
        phone.tap(raw)
        phone.assertShows("Format & write")
        assertTrue(raw.memory.all { it == 0.toByte() })
    }

    @Test
    fun eachWritePathWritesTheUrlAndReadsItBack() {
        for (kind in listOf(Kind.Ndef, Kind.Formatable, Kind.Raw)) {
            // A fresh Phone for each kind, because Done finishes the activity.
            val phone = Phone()
            val tag = Iso15693Tag(uid, kind)
            phone.tap(tag)
            phone.press(if (kind == Kind.Ndef) "Write to tag" else "Format & write")
            phone.tap(tag)
            phone.assertShows("✓ Wrote tag", uid, url)
            phone.press("Read tag back")
            phone.tap(tag)
            phone.assertShows("✓ Read from tag", url)
            phone.press("Done")
            assertTrue(kind.name, phone.activity.isFinishing)
        }
    }

    @Test
    fun tagWithoutUrlReadsBackNothing() {
        // An empty NDEF tag is read through Ndef, a blank raw tag over NfcV.
        for (blank in listOf(Iso15693Tag("E004015000000001", Kind.Ndef), Iso15693Tag("E004015000000002", Kind.Raw))) {
            val phone = Phone()
            // A URL is written to another tag first so that Read tag back is offered; the blank
            // Ndef tag has a zero-length NDEF TLV and the blank raw tag lacks the E1 magic, so
            // both read as null.
            val tag = Iso15693Tag(uid, Kind.Raw)
            phone.tap(tag)
            phone.press("Format & write")
            phone.tap(tag)
            phone.press("Read tag back")
            phone.tap(blank)
            phone.assertShows("Could not read a URL from the tag.")
        }
    }

    @Test
    fun refusedWriteFailsWithItsReasonAndTryAgainOrCancelDisarms() {
        // With blockCount = 8 the raw tag has 8 × 4 = 32 bytes, while the layout needs 4
        // capability bytes, the TLV type, one length byte, the 40-byte URI message and the
        // terminator: 47.
        val refusals = mapOf(
            Iso15693Tag(uid, Kind.Raw, locked = true) to "Tag refused to write block 0 (ISO 15693 error 0x12).",
            Iso15693Tag(uid, Kind.Ndef, locked = true) to "Tag is read-only.",
            Iso15693Tag(uid, Kind.Formatable, locked = true) to "Tag could not be formatted as NDEF.",
            Iso15693Tag(uid, Kind.Raw, blockCount = 8) to "Tag is too small: the URL needs 47 bytes, the tag has room for 32.",
        )
        val phone = Phone()
        for ((tag, reason) in refusals) {
            phone.tap(tag)
            phone.press(if (tag.kind == Kind.Ndef) "Write to tag" else "Format & write")
            phone.tap(tag)
            phone.assertShows("Failed", reason)
            // The same Phone serves every refusal, so this shows Try again resets the screen and
            // the next tap only inspects.
            phone.press("Try again")
            phone.assertShows("Step 1 — Read the tag")
            phone.tap(tag)
            phone.assertShows(uid, url)
        }
        // The last loop tap inspected a raw tag, so Format & write is offered; Cancel must disarm
        // it before the next tap.
        phone.press("Format & write")
        phone.press("Cancel")
        phone.assertShows("Step 1 — Read the tag")
        phone.tap(Iso15693Tag(uid, Kind.Raw))
        phone.assertShows(uid, url, "Format & write")
    }
}
