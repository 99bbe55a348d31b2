/*
 * Stand-in for the phone, the host's part of the start: under Robolectric it builds the app's real
 * MainActivity as Android launches it, holds Iso15693Tag stand-ins to it, presses what the screen
 * shows and reads the screen's texts. It holds no app logic. PhoneSession.main reads the README's
 * commands from standard input (stubs/phone.sh starts it); the tests drive Phone directly.
 */
package stubs

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.helipass.MainActivity
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter

/** A phone whose NFC is "on", "off" or "none" (no NFC hardware), showing MainActivity. */
class Phone(nfc: String = "on") {

    val activity: MainActivity
    private val tags = mutableMapOf<String, Iso15693Tag>()

    init {
        val app = RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(nfc != "none")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc != "none")
        NfcAdapter.getDefaultAdapter(app)?.let { shadowOf(it).setEnabled(nfc == "on") }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Holds [tag] to the phone: reader mode hands it to the app while NFC is on. */
    fun tap(tag: Iso15693Tag) {
        NfcAdapter.getDefaultAdapter(activity)?.takeIf { it.isEnabled }?.let { shadowOf(it).dispatchTagDiscovered(tag.tap()) }
        idle()
    }

    /** The texts on the screen, an open dialog's last. */
    fun texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Presses the button or text that reads [label]. */
    fun press(label: String) {
        val node = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            ?: throw IllegalArgumentException("Nothing on the screen reads \"$label\".")
        val clickable = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: throw IllegalArgumentException("\"$label\" cannot be pressed.")
        clickable.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Saves what the screen shows, an open dialog on top, as a PNG. */
    fun shot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let {
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs the README's commands, one a line, printing the screen after each. */
    fun run(input: BufferedReader, out: PrintStream) {
        fun screen() = texts().forEach { out.println("  " + it.replace("\n", "\n  ")) }
        screen()
        for (line in input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            out.println("> $line")
            val words = line.split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "tap" -> {
                        val kind = Iso15693Tag.Kind.entries.firstOrNull { it.name.equals(words.getOrNull(2), ignoreCase = true) }
                            ?: throw IllegalArgumentException(USAGE)
                        val tag = tags.getOrPut(words[1]) { Iso15693Tag(words[1], kind) }
                        tag.locked = words.getOrNull(3) == "locked"
                        tap(tag)
                    }
                    "press" -> press(line.substringAfter(' ').trim())
                    "shot" -> shot(File(words[1])).also { out.println("  (saved ${words[1]})") }
                    else -> throw IllegalArgumentException(USAGE)
                }
            } catch (err: Exception) {
                out.println("! ${err.message ?: err}")
            }
            screen()
            if (activity.isFinishing) out.println("(the activity has finished)")
        }
    }

    private fun nodes(): List<SemanticsNode> =
        listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)
            .mapNotNull { composeRoot(it) }
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        const val USAGE = "Commands: tap <UID> <raw|formatable|ndef|nfca> [locked], press <label>, shot <file.png>"
    }
}

/** The start: a Robolectric run of one Phone that reads commands until standard input ends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneSession {

    @Test
    fun run() = Phone(System.getProperty("nfc", "on")).run(System.`in`.bufferedReader(), System.out)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
