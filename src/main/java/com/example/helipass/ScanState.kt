/*
 * Models each state of the tag scanning flow as a sealed hierarchy, so a when over ScanState can
 * cover all eight cases without an else branch.
 */
package com.example.helipass

import com.example.helipass.nfc.NfcWriter

/**
 * State of the tag scanning flow.
 */
sealed interface ScanState {
    data object Idle : ScanState
    data object ArmedForRead : ScanState
    data class ArmedForWrite(val uidHex: String, val plannedUrl: String) : ScanState

    data class Inspected(
        val uidHex: String,
        val plannedUrl: String,
        val formatStatus: NfcWriter.FormatStatus
    ) : ScanState

    /**
     * The url is nullable, so this state can carry a read that gave no URL.
     */
    data class ReadResult(val url: String?) : ScanState
    data class Wrote(val uidHex: String, val url: String) : ScanState
    data class WrongTech(val uidHex: String, val techList: List<String>) : ScanState
    data class Failure(val message: String) : ScanState
}
