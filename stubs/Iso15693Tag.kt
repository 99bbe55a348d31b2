/*
 * Stand-in for a device: an ISO 15693 (NFC Type V) tag held to the phone, together with the part of
 * the phone's NFC stack that talks to it. Each tap() gives out a real android.nfc.Tag whose
 * NfcV, Ndef and NdefFormatable calls reach this tag's memory through the INfcTag methods below.
 * Used through Phone.kt by the tests and by the start.
 */
package stubs

import android.nfc.ErrorCodes
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.Ndef
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.IBinder
import org.robolectric.annotation.Implements

/**
 * A tag of [blockCount] 4-byte blocks with the UID [uidHex], written as the app shows it (E0…).
 * [kind] says what the phone finds on it; a [locked] tag refuses every write.
 */
class Iso15693Tag(uidHex: String, val kind: Kind, blockCount: Int = 64, var locked: Boolean = false) : INfcTag {

    /** Raw NfcV, NdefFormatable, already NDEF, or an NfcA tag that is not Type V. */
    enum class Kind { Raw, Formatable, Ndef, NfcA }

    val memory = ByteArray(blockCount * BLOCK_SIZE)

    /** The UID as Tag.id holds it: least significant byte first. */
    private val id = uidHex.chunked(2).map { it.toInt(16).toByte() }.reversed().toByteArray()

    init {
        if (kind == Kind.Ndef) format()
    }

    /** What the phone discovers when the tag is held to it now: a tag with a capability container offers Ndef. */
    fun tap(): Tag {
        val techs = mutableListOf<Int>()
        val extras = mutableListOf<Bundle>()
        if (kind == Kind.NfcA) {
            techs += TagTechnology.NFC_A
            extras += Bundle()
        } else {
            techs += TagTechnology.NFC_V
            extras += Bundle().apply { putByte(NfcV.EXTRA_RESP_FLAGS, 0); putByte(NfcV.EXTRA_DSFID, 0) }
            if (isNdef(HANDLE)) {
                techs += TagTechnology.NDEF
                extras += Bundle().apply {
                    putInt(Ndef.EXTRA_NDEF_MAXLENGTH, dataArea().let { it - if (it - 3 < 0xFF) 3 else 5 })
                    putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (locked) Ndef.NDEF_MODE_READ_ONLY else Ndef.NDEF_MODE_READ_WRITE)
                    putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_ICODE_SLI)
                    putParcelable(Ndef.EXTRA_NDEF_MSG, ndefRead(HANDLE))
                }
            } else if (kind == Kind.Formatable) {
                techs += TagTechnology.NDEF_FORMATABLE
                extras += Bundle()
            }
        }
        return Tag(id, techs.toIntArray(), extras.toTypedArray(), HANDLE, 0L, this)
    }

    /** Answers the ISO 15693 commands read single block, write single block and get system information. */
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        var at = 2
        if (data[0].toInt() and 0x20 != 0) {
            // Addressed: only the tag with this UID answers.
            if (!data.copyOfRange(2, 10).contentEquals(id)) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
            at = 10
        }
        val block = data.getOrElse(at) { 0 }.toInt() and 0xFF
        val response = when (data[1].toInt() and 0xFF) {
            0x20 -> if (block < blocks()) byteArrayOf(0) + memory.copyOfRange(block * BLOCK_SIZE, (block + 1) * BLOCK_SIZE)
                else errorResponse(0x10)
            0x21 -> when {
                block >= blocks() -> errorResponse(0x10)
                locked -> errorResponse(0x12)
                else -> byteArrayOf(0).also { data.copyInto(memory, block * BLOCK_SIZE, at + 1, at + 1 + BLOCK_SIZE) }
            }
            // Info flags 0x04: only the memory size (block count - 1, block size - 1) follows the UID.
            0x2B -> byteArrayOf(0, 0x04) + id + byteArrayOf((blocks() - 1).toByte(), (BLOCK_SIZE - 1).toByte())
            else -> errorResponse(0x01)
        }
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, response)
    }

    override fun isNdef(handle: Int) = kind != Kind.NfcA && memory[0] == 0xE1.toByte()

    /** The message of the NDEF TLV after the capability container, or null when it is empty or missing. */
    override fun ndefRead(handle: Int): NdefMessage? {
        if (!isNdef(handle)) return null
        var at = CC_SIZE
        while (at < memory.size && memory[at] == 0.toByte()) at++
        if (at + 1 >= memory.size || memory[at] != 0x03.toByte()) return null
        var length = memory[at + 1].toInt() and 0xFF
        at += 2
        if (length == 0xFF) {
            length = (memory[at].toInt() and 0xFF) shl 8 or (memory[at + 1].toInt() and 0xFF)
            at += 2
        }
        return if (length == 0) null else NdefMessage(memory.copyOfRange(at, at + length))
    }

    override fun ndefWrite(handle: Int, msg: NdefMessage): Int {
        val bytes = msg.toByteArray()
        val length = if (bytes.size < 0xFF) byteArrayOf(bytes.size.toByte())
            else byteArrayOf(0xFF.toByte(), (bytes.size shr 8).toByte(), bytes.size.toByte())
        val tlv = byteArrayOf(0x03) + length + bytes + 0xFE.toByte()
        if (locked || !isNdef(handle) || tlv.size > dataArea()) return ErrorCodes.ERROR_IO
        tlv.copyInto(memory, CC_SIZE)
        return ErrorCodes.SUCCESS
    }

    override fun formatNdef(handle: Int, key: ByteArray?): Int {
        if (locked) return ErrorCodes.ERROR_IO
        format()
        return ErrorCodes.SUCCESS
    }

    override fun getTechList(handle: Int): IntArray = tap().techCodeList
    override fun ndefIsWritable(handle: Int) = !locked
    override fun connect(handle: Int, technology: Int) = ErrorCodes.SUCCESS
    override fun reconnect(handle: Int) = ErrorCodes.SUCCESS
    override fun isPresent(handle: Int) = true
    override fun isTagUpToDate(cookie: Long) = true
    override fun ndefMakeReadOnly(handle: Int) = ErrorCodes.ERROR_NOT_SUPPORTED
    override fun canMakeReadOnly(handle: Int) = false
    override fun rediscover(handle: Int): Tag = tap()
    override fun setTimeout(technology: Int, timeout: Int) = ErrorCodes.SUCCESS
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun asBinder(): IBinder? = null

    /** Writes a capability container (magic, version 1.0, data area in 8-byte units) and an empty NDEF TLV. */
    private fun format() {
        byteArrayOf(0xE1.toByte(), 0x40, minOf((memory.size - CC_SIZE) / 8, 0xFF).toByte(), 0, 0x03, 0, 0xFE.toByte())
            .copyInto(memory)
    }

    /** The capability container's data area, in bytes. */
    private fun dataArea() = (memory[2].toInt() and 0xFF) * 8

    private fun blocks() = memory.size / BLOCK_SIZE

    private fun errorResponse(code: Int) = byteArrayOf(0x01, code.toByte())

    private companion object {
        const val BLOCK_SIZE = 4
        const val CC_SIZE = 4
        const val HANDLE = 1
    }
}

/**
 * Robolectric's own shadow of BasicTagTechnology only sets a flag in connect(); named in
 * robolectric.properties in its place, this empty one lets connect(), close() and isConnected() run
 * Android's own code, which reaches the tag through INfcTag as on a phone.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
class TagTechnologyShadow
