/*
 * Checks MainActivity's start screen in each NFC state and the about dialog's open and close,
 * driving the real activity through Phone and reading its texts.
 */
package com.example.helipass

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsAppNameTaglineAndTheNfcState() {
        val prompts = mapOf(
            "none" to "This device has no NFC.",
            "off" to "NFC is off — enable it in system settings.",
            "on" to "Step 1 — Read the tag",
        )
        for ((nfc, prompt) in prompts) {
            val texts = Phone(nfc).texts()
            assertEquals(nfc, listOf("Helipass", "NFC tag programmer", prompt), texts.take(3))
            // Only one of the three NFC prompts may appear, so no other state's prompt is shown
            // alongside; the state name is the failure message.
            assertEquals(nfc, listOf(prompt), texts.filter { it in prompts.values })
        }
    }

    @Test
    fun questionMarkOpensAboutAndCloseDismissesIt() {
        val phone = Phone()
        phone.press("?")
        val about = "NFC tag programmer.\n\nWrites a URL onto an ISO 15693 (Type V) tag and reads it back to verify."
        // takeLast(3) works because Phone.texts lists an open dialog's texts last.
        assertEquals(listOf("Helipass", about, "Close"), phone.texts().takeLast(3))
        phone.press("Close")
        assertFalse(phone.texts().contains("Close"))
    }
}
