/*
 * Runs the app's one screen for programming and checking Type V tags. The activity keeps two
 * pieces of Compose snapshot state: the outcome of the last tap and the mode for the next one.
 * Reader mode hands each tapped tag to onTagDiscovered, which calls NfcWriter to inspect, write or
 * read it and stores the result. Because both values are snapshot state, HelipassScreen recomposes
 * when they change, and StateBlock picks one card per state. Card buttons call back into the
 * activity to arm a write, arm a read or reset, so arming must happen before the tap it is meant
 * for, and every write, read, wrong-tech or failed tap drops the mode back to inspect.
 */
package com.example.helipass

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.helipass.nfc.NfcWriter
import com.example.helipass.ui.theme.HeliCream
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

        // Looked up before setContent because the nfcAvailable and nfcEnabled arguments below are
        // computed from this field when the screen is first composed.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        setContent {
            HelipassTheme {
                // The method references are bound to this activity instance, so card buttons
                // change the activity's own scanState and tapMode, and reading scanState here
                // subscribes the screen to later assignments.
                HelipassScreen(
                    nfcAvailable = nfcAdapter != null,
                    nfcEnabled = nfcAdapter?.isEnabled == true,
                    state = scanState,
                    onPrepareWrite = ::onPrepareWrite,
                    onPrepareRead = ::onPrepareRead,
                    onStartOver = ::onStartOver,
                    onQuit = { finish() },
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
    /**
     * Pairs with onResume: reader mode may only be active while the activity is in the foreground,
     * so it is switched off before the activity leaves it, and the safe call makes this a no-op on
     * devices without NFC.
     */
    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(this)
    }

    /**
     * Reader-mode callback: reject non-type-5 tags, then act per [tapMode].
     */
    private fun onTagDiscovered(tag: Tag) {
        // techList holds fully qualified class names such as "android.nfc.tech.NfcV"; cutting
        // after the last dot leaves short names like "NfcV" or "NdefFormatable", which are both
        // what the membership test checks and what the WrongTech card lists.
        val techs = tag.techList.map { it.substringAfterLast('.') }

        // Reject anything not type 5 (NfcV).
        if ("NfcV" !in techs) {
            // The UID bytes are printed in the reverse of the order Tag.getId returns them, two
            // uppercase hex digits per byte; for example id bytes 01 02 E0 become "E00201".
            // Resetting to inspect here means a wrong tag also cancels an armed write or read.
            scanState = ScanState.WrongTech(tag.id.reversedArray().joinToString("") { "%02X".format(it) }, techs)
            tapMode = TapMode.Inspect
            return
        }

        // The whole when is the try expression, so either its branch value or the Failure from the
        // catch becomes scanState in a single assignment, and the screen never sees a
        // half-finished result.
        scanState = try {
            when (tapMode) {
                TapMode.Inspect -> { // The inspect tap. Read-only: report the scan, write nothing.
                    // The mode stays inspect on this path, so repeated taps keep re-inspecting and
                    // the operator must press the card's button to arm a write.
                    val inspection = NfcWriter.inspect(tag)
                    ScanState.Inspected(inspection.uidHex, inspection.plannedUrl, inspection.status)
                }

                TapMode.Write -> {   // The commit tap after arming.
                    // The mode is reset only after writeUidUrl returns; if it throws, the catch
                    // block resets it instead. The UID shown afterwards is formatted the same way
                    // as in the WrongTech branch, from the tag actually tapped.
                    val url = NfcWriter.writeUidUrl(tag)
                    val uidHex = tag.id.reversedArray().joinToString("") { "%02X".format(it) }
                    tapMode = TapMode.Inspect
                    ScanState.Wrote(uidHex, url)
                }

                TapMode.Read -> { // The tap after "Read tag": return the tag's URL.
                    // The result may be null, which ReadResultCard shows as "Could not read a URL
                    // from the tag." rather than as a failure.
                    val url = NfcWriter.readUrl(tag)
                    tapMode = TapMode.Inspect
                    ScanState.ReadResult(url)
                }
            }
        } catch (err: Throwable) {
            tapMode = TapMode.Inspect
            // Catching Throwable turns any error from the tag I/O into a Failure card; an
            // exception without a message shows its simple class name, such as "TagLostException".
            ScanState.Failure(err.message ?: err.javaClass.simpleName)
        }
    }

    // --- Explicit operator control -----------------------------

    /**
     * "Arm for write": the next tap writes the UID URL; until then [ScanState.ArmedForWrite] is
     * shown.
     */
    fun onPrepareWrite(uidHex: String, plannedUrl: String) {
        // The two arguments come from the Inspected state and only feed the ArmedForWrite prompt;
        // the write tap itself asks NfcWriter.writeUidUrl for the URL of whichever tag is tapped,
        // and that is what the Wrote card reports.
        tapMode = TapMode.Write
        scanState = ScanState.ArmedForWrite(uidHex, plannedUrl)
    }

    /**
     * "Read tag": arm [TapMode.Read] so the next tap returns the tag's URL, surfaced via
     * [ScanState.ReadResult].
     */
    fun onPrepareRead() {
        // Unlike a write, arming a read needs no data, since the next tap's result comes entirely
        // from readUrl on that tag.
        tapMode = TapMode.Read
        scanState = ScanState.ArmedForRead
    }

    /**
     * Drop out of an armed state and back to the inspect-only tap.
     */
    fun onStartOver() {
        // Used by every Cancel, "Start over", "Try again" and "Try a different tag" button, so
        // each of them lands on the Step 1 prompt in inspect mode.
        tapMode = TapMode.Inspect
        scanState = ScanState.Idle
    }


}

/**
 * Holds no tag state of its own apart from the About flag; everything it shows comes in as
 * parameters, and each user action is passed out through the callbacks.
 */
@Composable
private fun HelipassScreen(
    nfcAvailable: Boolean,
    nfcEnabled: Boolean,
    state: ScanState,
    onPrepareWrite: (String, String) -> Unit,
    onPrepareRead: () -> Unit,
    onStartOver: () -> Unit,
    onQuit: () -> Unit
) {
    // remember keeps the dialog flag across recompositions only; it is not saved, so a
    // configuration change that recreates the activity closes the dialog.
    var showAbout by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = {},
                actions = {
                    TextButton(onClick = { showAbout = true }) {
                        Text("?", fontWeight = FontWeight.Bold)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.secondary,
                    actionIconContentColor = MaterialTheme.colorScheme.secondary
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both this block and StateBlock take weight(1f), so after the 8 dp spacer the
            // remaining height is split evenly between the logo and the current card.
            LogoBlock(modifier = Modifier.weight(1f))

            Spacer(Modifier.height(8.dp))

            StateBlock(
                modifier = Modifier.weight(1f),
                nfcAvailable = nfcAvailable,
                nfcEnabled = nfcEnabled,
                state = state,
                onPrepareWrite = onPrepareWrite,
                onPrepareRead = onPrepareRead,
                onStartOver = onStartOver,
                onQuit = onQuit
            )
        }
    }

    // The dialog is composed outside the Scaffold, and both tapping outside it and its Close
    // button clear the flag.
    if (showAbout) AboutDialog(onDismiss = { showAbout = false })
}

@Composable
private fun LogoBlock(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The cream panel spans 78 percent of the column's width and is centred by the column's
        // horizontal alignment.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = HeliCream,
            modifier = Modifier.fillMaxWidth(0.78f)
        ) {
            Text(
                text = stringResource(R.string.app_name),
                fontWeight = FontWeight.Black,
                fontSize = 36.sp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 32.dp)
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.app_tagline),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun StateBlock(
    modifier: Modifier,
    nfcAvailable: Boolean,
    nfcEnabled: Boolean,
    state: ScanState,
    onPrepareWrite: (String, String) -> Unit,
    onPrepareRead: () -> Unit,
    onStartOver: () -> Unit,
    onQuit: () -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // NFC presence is checked before the enabled flag, so a device with no adapter, where
        // nfcEnabled is also false, shows only the "no NFC" message; the scan state is shown only
        // when both checks pass.
        when {
            !nfcAvailable -> InfoCard("This device has no NFC.")
            !nfcEnabled -> InfoCard("NFC is off — enable it in system settings.")
            else -> when (state) {
                // Idle and ArmedForRead are matched by equality and the other states by type,
                // which smart-casts state so each branch can read its fields.
                ScanState.Idle -> PromptCard(
                    title = "Step 1 — Read the tag",
                    body = "Hold a Type V (ISO 15693) tag against the back of the phone to read its UID."
                )
                is ScanState.Inspected -> InspectedCard(
                    inspected = state,
                    onWrite = { onPrepareWrite(state.uidHex, state.plannedUrl) }
                )
                is ScanState.ArmedForWrite -> PromptCard(
                    title = "Step 2 — Hold the tag to write",
                    body = "Will write:\n${state.plannedUrl}",
                    onCancel = onStartOver
                )
                is ScanState.Wrote -> WroteCard(
                    wrote = state,
                    onRead = onPrepareRead,
                    onStartOver = onStartOver
                )
                // The read prompt, like the write prompt, gets a Cancel button wired to
                // onStartOver, whereas the Idle prompt gets none.
                ScanState.ArmedForRead -> PromptCard(
                    title = "Step 3 — Hold the tag to verify",
                    body = "Reading the URL back from the tag…",
                    onCancel = onStartOver
                )
                is ScanState.ReadResult -> ReadResultCard(
                    url = state.url,
                    onStartOver = onStartOver,
                    onQuit = onQuit
                )
                is ScanState.Failure -> FailureCard(state.message, onStartOver)
                is ScanState.WrongTech -> WrongTechCard(state, onStartOver)
            }
        }
    }
}

@Composable
private fun PromptCard(title: String, body: String, onCancel: (() -> Unit)? = null) {
    // The Cancel button and its spacer appear only when a handler is passed; with the default null
    // the card shows just the title and body.
    HeliCard {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(8.dp))
        Text(body, style = MaterialTheme.typography.bodyMedium)
        if (onCancel != null) {
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}

@Composable
private fun InfoCard(text: String) {
    HeliCard {
        Text(text, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
private fun InspectedCard(
    inspected: ScanState.Inspected,
    onWrite: () -> Unit
) {
    HeliCard {
        SectionLabel("Tag UID")
        MonoText(inspected.uidHex)
        Spacer(Modifier.height(12.dp))

        SectionLabel("URL to write")
        MonoText(inspected.plannedUrl)
        Spacer(Modifier.height(12.dp))

        SectionLabel("Format")
        Text(formatStatusLabel(inspected.formatStatus), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))

        // Only AlreadyNdef gets the "Write to tag" label; each of the other three statuses gets
        // "Format & write".
        PrimaryButton(
            text = if (inspected.formatStatus == NfcWriter.FormatStatus.AlreadyNdef)
                "Write to tag"
            else
                "Format & write",
            onClick = onWrite
        )
    }
}

@Composable
private fun WroteCard(
    wrote: ScanState.Wrote,
    onRead: () -> Unit,
    onStartOver: () -> Unit
) {
    // "Read tag back" arms read mode for the next tap, while "Start over" returns to inspect mode
    // without reading.
    HeliCard {
        Text("✓ Wrote tag", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
        SectionLabel("UID")
        MonoText(wrote.uidHex)
        Spacer(Modifier.height(8.dp))
        SectionLabel("URL written")
        MonoText(wrote.url)
        Spacer(Modifier.height(16.dp))
        PrimaryButton("Read tag back", onRead)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onStartOver, modifier = Modifier.fillMaxWidth()) {
            Text("Start over")
        }
    }
}

@Composable
private fun ReadResultCard(url: String?, onStartOver: () -> Unit, onQuit: () -> Unit) {
    // "Done" calls onQuit, which the activity wires to finish(), while "Start over" keeps the app
    // open at the Step 1 prompt.
    HeliCard {
        if (url != null) {
            Text("✓ Read from tag", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
            MonoText(url)
        } else {
            Text("Could not read a URL from the tag.", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton("Done", onQuit)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onStartOver, modifier = Modifier.fillMaxWidth()) {
            Text("Start over")
        }
    }
}

@Composable
private fun FailureCard(message: String, onStartOver: () -> Unit) {
    HeliCard {
        Text("Failed", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(8.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // "Try again" only resets to the Idle prompt; it does not repeat the failed operation, so
        // the operator starts again with an inspect tap.
        PrimaryButton("Try again", onStartOver)
    }
}

@Composable
private fun WrongTechCard(wrongTech: ScanState.WrongTech, onStartOver: () -> Unit) {
    HeliCard {
        Text("Tag is not Type V", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(8.dp))
        SectionLabel("UID")
        MonoText(wrongTech.uidHex)
        Spacer(Modifier.height(8.dp))
        SectionLabel("Detected tech")
        // The list holds the short class names computed in onTagDiscovered, giving text such as
        // "NfcA, MifareUltralight, NdefFormatable".
        Text(wrongTech.techList.joinToString(", "), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        PrimaryButton("Try a different tag", onStartOver)
    }
}

@Composable
private fun HeliCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The content lambda runs in ColumnScope inside 20 dp of padding, so callers stack their
        // children vertically and may use column-only modifiers.
        Column(modifier = Modifier.padding(20.dp)) { content() }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // Kotlin's uppercase() is locale-independent, so "Tag UID" always becomes "TAG UID" whatever
    // the device language.
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun MonoText(text: String) {
    // The fixed monospace font keeps hex UIDs and URLs character-aligned and easy to compare digit
    // by digit.
    Text(text, fontFamily = FontFamily.Monospace, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
}

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    // Every primary button fills the card's width, so stacked buttons such as "Read tag back" and
    // "Start over" line up.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ),
        shape = RoundedCornerShape(12.dp)
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun AboutDialog(onDismiss: () -> Unit) {
    // Both a dismiss request and the Close button call the same handler, which clears the About
    // flag in HelipassScreen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(stringResource(R.string.app_name)) },
        text = {
            Text(
                """
NFC tag programmer.

Writes a URL onto an ISO 15693 (Type V) tag and reads it back to verify.
                """.trimIndent()
            )
        }
    )
}

/**
 * This when is an expression without an else branch, so the compiler requires every FormatStatus
 * value to be listed; a new status will not compile until it is given a label here.
 */
private fun formatStatusLabel(status: NfcWriter.FormatStatus): String = when (status) {
    NfcWriter.FormatStatus.AlreadyNdef ->
        "Tag is already NDEF-formatted. Existing data will be overwritten."

    NfcWriter.FormatStatus.NeedsAndroidFormat ->
        "Tag is blank. Android will format it as NDEF before writing."

    NfcWriter.FormatStatus.NeedsManualFormat ->
        "Tag is a raw ISO 15693 chip. " +
            "The app will write the NFC Forum Type 5 layout " +
            "(capability container + NDEF TLV) directly."

    NfcWriter.FormatStatus.NotNfcV ->
        "Tag is not Type V — cannot program."
}
