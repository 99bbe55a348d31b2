package com.example.helipass.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcV
import java.io.IOException

/**
 * Inspects ISO 15693 (NFC Type V) tags, writes a URL made from the tag's UID as one NDEF URI
 * record, and reads it back.
 */
object NfcWriter {

    /** A tag's URL is this base followed by its UID as [inspect] reports it. */
    const val BASE_URL = "https://helipass.example/t/"

    /** How a write reaches the tag; formatStatusLabel in MainActivity.kt says each to the user. */
    enum class FormatStatus { AlreadyNdef, NeedsAndroidFormat, NeedsManualFormat, NotNfcV }

    /** What [inspect] found, without writing anything. */
    data class Inspection(val uidHex: String, val plannedUrl: String, val status: FormatStatus)

    // ISO 15693 request flags: high data rate, addressed (the UID follows the command code).
    private const val FLAGS_ADDRESSED: Byte = 0x22
    private const val CMD_READ_SINGLE_BLOCK = 0x20
    private const val CMD_WRITE_SINGLE_BLOCK = 0x21
    private const val CMD_GET_SYSTEM_INFO = 0x2B

    // NFC Forum Type 5 layout: a 4-byte capability container, then TLVs.
    private const val CC_MAGIC = 0xE1
    private const val CC_SIZE = 4
    private const val TLV_NULL = 0x00
    private const val TLV_NDEF = 0x03
    private const val TLV_TERMINATOR = 0xFE

    fun inspect(tag: Tag): Inspection {
        // Tag.id holds the UID least significant byte first; reversed, an ISO 15693 UID reads E0….
        val uidHex = tag.id.reversedArray().joinToString("") { "%02X".format(it) }
        val techs = tag.techList.map { it.substringAfterLast('.') }
        val status = when {
            "NfcV" !in techs -> FormatStatus.NotNfcV
            "Ndef" in techs -> FormatStatus.AlreadyNdef
            "NdefFormatable" in techs -> FormatStatus.NeedsAndroidFormat
            else -> FormatStatus.NeedsManualFormat
        }
        return Inspection(uidHex, BASE_URL + uidHex, status)
    }

    /** Writes the tag's planned URL by the path that its [FormatStatus] names, and returns it. */
    fun writeUidUrl(tag: Tag): String {
        val inspection = inspect(tag)
        val message = NdefMessage(NdefRecord.createUri(inspection.plannedUrl))
        when (inspection.status) {
            FormatStatus.AlreadyNdef -> Ndef.get(tag).use { ndef ->
                ndef.connect()
                if (!ndef.isWritable) throw IOException("Tag is read-only.")
                if (message.byteArrayLength > ndef.maxSize) throw tooSmall(message.byteArrayLength, ndef.maxSize)
                ndef.writeNdefMessage(message)
            }
            FormatStatus.NeedsAndroidFormat -> NdefFormatable.get(tag).use { formatable ->
                formatable.connect()
                try {
                    formatable.format(message)
                } catch (err: IOException) {
                    throw IOException("Tag could not be formatted as NDEF.", err)
                }
            }
            FormatStatus.NeedsManualFormat -> NfcV.get(tag).use { nfcV ->
                nfcV.connect()
                writeType5(nfcV, tag.id, message)
            }
            FormatStatus.NotNfcV -> throw IOException("Tag is not Type V — cannot program.")
        }
        return inspection.plannedUrl
    }

    /**
     * The URL of the tag's first URI record: through Ndef when the tag offers it, else from the
     * Type 5 layout read over NfcV. Null when the tag holds no NDEF message or no URI record.
     */
    fun readUrl(tag: Tag): String? {
        val ndef = Ndef.get(tag)
        val message = if (ndef != null) {
            ndef.use { it.connect(); it.ndefMessage }
        } else {
            NfcV.get(tag)?.use { it.connect(); readType5(it, tag.id) }
        }
        return message?.records?.firstNotNullOfOrNull { it.toUri() }?.toString()
    }

    /** Writes the capability container and the NDEF TLV from block 0 on, one block at a time. */
    private fun writeType5(nfcV: NfcV, uid: ByteArray, message: NdefMessage) {
        val info = send(nfcV, uid, "report its memory size", CMD_GET_SYSTEM_INFO)
        val infoFlags = info[1].toInt()
        if (infoFlags and 0x04 == 0) throw IOException("Tag does not report its memory size.")
        // The memory size follows the UID, after the DSFID and AFI bytes where their flags are set.
        val at = 10 + (infoFlags and 0x01) + (infoFlags shr 1 and 0x01)
        val blockCount = (info[at].toInt() and 0xFF) + 1
        val blockSize = (info[at + 1].toInt() and 0x1F) + 1
        val memory = blockCount * blockSize

        val ndef = message.toByteArray()
        val length = if (ndef.size < 0xFF) byteArrayOf(ndef.size.toByte())
            else byteArrayOf(0xFF.toByte(), (ndef.size shr 8).toByte(), ndef.size.toByte())
        // Capability container: magic, version 1.0 with free read and write access, the data area
        // in units of 8 bytes, no optional features.
        val cc = byteArrayOf(CC_MAGIC.toByte(), 0x40, minOf((memory - CC_SIZE) / 8, 0xFF).toByte(), 0x00)
        val layout = cc + TLV_NDEF.toByte() + length + ndef + TLV_TERMINATOR.toByte()
        if (layout.size > memory) throw tooSmall(layout.size, memory)

        val blocks = layout.copyOf((layout.size + blockSize - 1) / blockSize * blockSize)
        for (block in 0 until blocks.size / blockSize) {
            val data = blocks.copyOfRange(block * blockSize, (block + 1) * blockSize)
            send(nfcV, uid, "write block $block", CMD_WRITE_SINGLE_BLOCK, block.toByte(), *data)
        }
    }

    /** Reads the Type 5 layout block by block, as far as the NDEF TLV; null where there is none. */
    private fun readType5(nfcV: NfcV, uid: ByteArray): NdefMessage? {
        val bytes = ArrayList<Byte>()
        var blocks = 0
        fun byteAt(index: Int): Int {
            while (bytes.size <= index) {
                bytes += send(nfcV, uid, "read block $blocks", CMD_READ_SINGLE_BLOCK, blocks.toByte()).drop(1)
                blocks++
            }
            return bytes[index].toInt() and 0xFF
        }
        if (byteAt(0) != CC_MAGIC) return null
        val end = CC_SIZE + byteAt(2) * 8
        var at = CC_SIZE
        while (at < end) {
            val type = byteAt(at)
            if (type == TLV_NULL) { at++; continue }
            if (type == TLV_TERMINATOR) return null
            var length = byteAt(at + 1)
            at += 2
            if (length == 0xFF) {
                length = byteAt(at) shl 8 or byteAt(at + 1)
                at += 2
            }
            if (type == TLV_NDEF) {
                return if (length == 0) null else NdefMessage(ByteArray(length) { byteAt(at + it).toByte() })
            }
            at += length
        }
        return null
    }

    /** Sends one addressed ISO 15693 command and returns the answer; an error answer throws. */
    private fun send(nfcV: NfcV, uid: ByteArray, what: String, command: Int, vararg parameters: Byte): ByteArray {
        val response = nfcV.transceive(byteArrayOf(FLAGS_ADDRESSED, command.toByte()) + uid + parameters)
        if (response.isEmpty()) throw IOException("Tag did not answer when asked to $what.")
        if (response[0].toInt() and 0x01 != 0) {
            throw IOException("Tag refused to $what (ISO 15693 error 0x%02X).".format(response.getOrElse(1) { 0 }))
        }
        return response
    }

    private fun tooSmall(needed: Int, room: Int) =
        IOException("Tag is too small: the URL needs $needed bytes, the tag has room for $room.")
}
