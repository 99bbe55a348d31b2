package com.example.helipass

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.helipass.nfc.NfcWriter
import com.example.helipass.ui.theme.HelipassTheme

/**
 * The single screen of the Helipass tag tool. A tap is handled according to the current [TapMode]:
 *
 *  1. **Inspect (read-only).** The app reports the UID, planned URL and tag state, and writes
 *     nothing.
 *  2. **Write.** After "Arm for write", the next tap writes the UID URL to the tag.
 *  3. **Read.** After "Read tag", the next tap reads the URL stored on the tag.
 *
 * Write and read taps return to inspect mode afterwards.
 */
class MainActivity : ComponentActivity() {

    /**
     * Set by [onCreate] via [NfcAdapter.getDefaultAdapter]. `null` means the device has no NFC
     * hardware at all.
     */
    private var nfcAdapter: NfcAdapter? = null

    /** The tap's most recent outcome, rendered by [HelipassScreen]. */
    private var scanState: ScanState by mutableStateOf(ScanState.Idle)

    /** The operator's intent for the NEXT tap — see [TapMode]. */
    private var tapMode: TapMode by mutableStateOf(TapMode.Inspect)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extend the UI into the system insets.
        enableEdgeToEdge()

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        setContent {
            HelipassTheme {
                HelipassScreen(
                    nfcAvailable = nfcAdapter != null,
                    nfcEnabled = nfcAdapter?.isEnabled == true,
                    scanState = scanState,
                    onPrepareWrite = ::onPrepareWrite,
                    onPrepareRead = ::onPrepareRead,
                    onStartOver = ::onStartOver,
                    onCloseApp = { finish() },
                )
            }
        }
    }

    /**
     * Listen for tags while on screen. Reader mode delivers the tapped tag straight to the
     * callback; the flags select the A/B/F/V/barcode technologies and skip the platform NDEF
     * check. Reader mode is disabled again on pause.
     */
    override fun onResume() {
        super.onResume()
        nfcAdapter?.enableReaderMode(this, ::onTagDiscovered, NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_NFC_BARCODE or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
             /* extras = */ null
        )
    }
    override fun onPause() {
        super.onPause()
        // Pairs with enableReaderMode in onResume, so tags are only taken while this screen is in
        // the foreground.
        nfcAdapter?.disableReaderMode(this)
    }

    /**
     * Reader-mode callback: reject non-type-5 tags, then act per [tapMode].
     */
    private fun onTagDiscovered(tag: Tag) {
        // Keeps only the simple class name, e.g. "android.nfc.tech.NfcV" becomes "NfcV", so the
        // check below and the WrongTech report use short names.
        val techs = tag.techList.map { it.substringAfterLast('.') }

        // Reject anything not type 5 (NfcV).
        if ("NfcV" !in techs) {
            // The UID is shown with Tag.id's byte order reversed, e.g. id bytes 01 02 0A show as
            // "0A0201".
            scanState = ScanState.WrongTech(tag.id.reversedArray().joinToString("") { "%02X".format(it) }, techs)
            // A wrong tag also cancels an armed write or read, so the next tap starts from inspect
            // again.
            tapMode = TapMode.Inspect
            return
        }

        scanState = try {
            when (tapMode) {
                // Inspect leaves tapMode unchanged, so repeated taps keep inspecting.
                TapMode.Inspect -> { // The inspect tap. Read-only: report the scan, write nothing.
                    val obs = NfcWriter.inspect(tag)
                    ScanState.Inspected(obs.uidHex, obs.plannedUrl, obs.status)
                }

                TapMode.Write -> {   // The commit tap after arming.
                    val outcome = NfcWriter.writeUidUrl(tag)
                    // Same reversed-byte UID format as the WrongTech report.
                    val uidHex = tag.id.reversedArray().joinToString("") { "%02X".format(it) }
                    // Reached only if writeUidUrl returned; a throw goes to the catch, which also
                    // disarms.
                    tapMode = TapMode.Inspect
                    ScanState.Wrote(uidHex, outcome)
                }

                TapMode.Read -> { // The tap after "Read tag": return the tag's URL.
                    val url = NfcWriter.readUrl(tag)
                    tapMode = TapMode.Inspect
                    ScanState.ReadResult(url)
                }
            }
        } catch (err: Throwable) {
            // Any failure disarms, so a failed write is not retried by the next tap without arming
            // again.
            tapMode = TapMode.Inspect
            // A Throwable's message may be null; the class name then stands in.
            ScanState.Failure(err.message ?: err.javaClass.simpleName)
        }
    }

    // --- Explicit operator control -----------------------------

    /**
     * "Arm for write": the next tap writes the UID URL; until then [ScanState.ArmedForWrite] is
     * shown.
     */
    fun onPrepareWrite(uidHex: String, plannedUrl: String) {
        tapMode = TapMode.Write
        scanState = ScanState.ArmedForWrite(uidHex, plannedUrl)
    }

    /**
     * "Read tag": arm [TapMode.Read] so the next tap returns the tag's URL, surfaced via
     * [ScanState.ReadResult].
     */
    fun onPrepareRead() {
        tapMode = TapMode.Read
        scanState = ScanState.ArmedForRead
    }

    /**
     * Drop out of an armed state and back to the inspect-only tap.
     */
    fun onStartOver() {
        tapMode = TapMode.Inspect
        scanState = ScanState.Idle
    }


}
