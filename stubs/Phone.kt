/*
 * Stand-in for the phone: under Robolectric it builds the app's real MainActivity as Android
 * launches it, holds Iso15693Tag stand-ins to it, presses what the screen shows and reads the
 * screen's texts. It holds no app logic; the tests drive it.
 */
package stubs

import android.app.Dialog
import android.content.pm.PackageManager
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter

/** A phone whose NFC is "on", "off" or "none" (no NFC hardware), showing MainActivity. */
class Phone(nfc: String = "on") {

    val activity: MainActivity

    init {
        val app = RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(nfc != "none")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc != "none")
        NfcAdapter.getDefaultAdapter(app)?.let { shadowOf(it).setEnabled(nfc == "on") }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Holds [tag] to the phone: reader mode hands it to the app. */
    fun tap(tag: Iso15693Tag) {
        NfcAdapter.getDefaultAdapter(activity)?.let { shadowOf(it).dispatchTagDiscovered(tag.tap()) }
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

    private fun nodes(): List<SemanticsNode> =
        listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)
            .mapNotNull { composeRoot(it) }
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
