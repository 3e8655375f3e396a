// Stand-in for a phone: runs the app under Robolectric as a phone would (AirPurifierApp and
// MainActivity as the manifest declares them), then reads typed commands, one a line, from the
// file named by -Dphone.script or from standard input, and prints the texts on screen after each.
//   tap <text> [#n]         clicks the first (or n-th) node showing <text> (or described by it),
//                           scrolled into view first
//   hold <text> [#n]        long-presses it the same way
//   toggle <label>          clicks the switch, checkbox or chip in the row of <label>
//   type <label> = <text>   replaces the text of the field labelled <label> ("type <label> =" empties it),
//                           or, when no field carries it, of the first field after the node showing it
//   back                    presses the back button
//   wait <text>             waits up to 20 s for <text> to show
//   idle <seconds>          the phone lies idle that long: the app's timers (e.g. a code's resend cooldown)
//                           run that far at once, then the wall clock moves on as the phone waits
//   audio <wav-file>        grants the microphone and feeds it the WAV's PCM (16 kHz mono 16-bit),
//                           then silence, through Robolectric's AudioRecord shadow
//   broker down|up          stops or restarts the MQTT broker of the OTA stand-in (stubs/ota)
//   pick <file>             answers the app's next content request (a picker) with <file>
//   report <device-id> <json>  the device reports these values to the cloud stand-in
//   age <seconds>           the cloud stand-in takes every sign-in as that much older
//   press <text> <dx> <dy>  taps <dx>,<dy> dp off the centre of <text>: a spot no text marks (a chart)
//   swipe up|down           swipes the first scrolling list or page up (to what is below) or down
//   usb <json>              plugs the USB radar in (stubs/device/UsbRadar.kt; access granted) and it
//                           sends a frame with these readings, which its later frames keep
//   scan <text>             grants the camera and puts a QR code of <text> before it: the app's camera
//                           preview delivers frames of it (through Robolectric's Camera shadow)
//   activation <code>|off   the OTA stand-in answers the app's next OTA requests with this activation
//                           code (off: with its MQTT login again)
// The screen print shows a switch's or checkbox's state after its label, (on) or (off), and
// (selected) after a selected chip or tab.
// Lines starting with # are skipped. Started by stubs/phone/start.sh. The cloud stand-in
// (stubs/cloud) runs in this process; the app reaches it through cloud_api_base, as the debug
// screen sets it.
package com.example.air_purifier.phone

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.air_purifier.MainActivity
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.devices.EspTouchDevice
import com.example.air_purifier.devices.PhoneCamera
import com.example.air_purifier.devices.PhoneWifi
import com.example.air_purifier.devices.ShadowPhoneCamera
import com.example.air_purifier.devices.ShadowPhoneNetwork
import com.example.air_purifier.devices.ShadowRadarUsbConnection
import com.example.air_purifier.devices.UsbRadar
import com.example.air_purifier.devices.SoftApDevice
import com.example.air_purifier.net.AuraEndpoints
import com.example.air_purifier.ota.OtaStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.junit.After
import org.junit.Before
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneNetwork::class, ShadowRadarUsbConnection::class, ShadowPhoneCamera::class])
class Phone {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val cloud = CloudStandIn()
    private val ota = OtaStandIn()
    /** The LAN server of the sign-in screen's connection mode, reached through `lan.api.base`. */
    private val lan = CloudStandIn(bootstrap = AuraEndpoints.LAN_BOOTSTRAP)
    private val radar = UsbRadar()
    private val camera = PhoneCamera()

    @Before fun pointAppAtCloud() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
        ota.start()
        System.setProperty("lan.api.base", lan.start())
        // The devices (stubs/device) and the phone's Wi-Fi: home Wi-Fi, a device hotspot nearby.
        System.setProperty("esptouch.target", EspTouchDevice().start())
        System.setProperty("softap.host", SoftApDevice().start())
        PhoneWifi().start(compose.activity.application)
        camera.start(compose.activity.application)
    }

    @After fun stopCloud() {
        cloud.shutdown()
        ota.shutdown()
        lan.shutdown()
    }

    @Test fun run() {
        val script = System.getProperty("phone.script")?.takeIf { it.isNotBlank() }
        val input = script?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        printScreen("start")
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            runCatching { execute(line) }.onFailure { println("! $line: ${it.message?.lineSequence()?.firstOrNull()}") }
            printScreen(line)
        }
    }

    private fun execute(line: String) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (verb) {
            "tap" -> node(arg).performClick()
            "hold" -> node(arg).performTouchInput { longClick() }
            "toggle" -> {
                // The switch, checkbox or chip nearest the label: its own, or the first in the label's row.
                fun SemanticsNode.toggle(): SemanticsNode? = takeIf {
                    SemanticsProperties.ToggleableState in it.config || SemanticsProperties.Selected in it.config
                } ?: children.firstNotNullOfOrNull { it.toggle() }
                val label = compose.onAllNodes(hasText(arg), useUnmergedTree = true).fetchSemanticsNodes().first()
                val toggle = generateSequence(label) { it.parent }.firstNotNullOf { it.toggle() }
                compose.onNode(SemanticsMatcher("toggle of $arg") { it.id == toggle.id }, useUnmergedTree = true).scrolled().performClick()
            }
            "pick" -> picked = File(arg).absoluteFile
            "press" -> arg.split(' ').let { w ->
                val (dx, dy) = w.takeLast(2).map { it.toFloat() }
                node(w.dropLast(2).joinToString(" ")).performTouchInput { click(center + Offset(dx.dp.toPx(), dy.dp.toPx())) }
            }
            "swipe" -> compose.onAllNodes(hasScrollAction())[0].performTouchInput { if (arg == "down") swipeDown() else swipeUp() }
            "report" -> cloud.report(arg.substringBefore(' '), JSONObject(arg.substringAfter(' ')))
            "age" -> cloud.age(arg.toLong())
            "usb" -> radar.run { attach(compose.activity.application); send(JSONObject(arg)) }
            "scan" -> camera.show(arg)
            "activation" -> ota.activationCode = arg.takeIf { it != "off" }
            "type" -> {
                val label = arg.substringBefore(" =")
                val text = arg.substringAfter(" =").removePrefix(" ")
                val labelled = compose.onAllNodes(hasText(label) and hasSetText())
                if (labelled.fetchSemanticsNodes().isNotEmpty()) labelled[0].performTextReplacement(text) else {
                    // A field under a heading: the first text field after the node showing <label>, in screen order.
                    node(label)
                    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
                    val nodes = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.all() }
                    val field = nodes.drop(nodes.indexOfFirst { hasText(label).matches(it) } + 1).first { hasSetText().matches(it) }
                    compose.onNode(SemanticsMatcher("field after $label") { it.id == field.id }, useUnmergedTree = true).scrolled().performTextReplacement(text)
                }
            }
            "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> compose.waitUntil(20_000) {
                compose.onAllNodes(hasText(arg, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            "idle" -> {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(arg.toLong()))
                val until = System.currentTimeMillis() + arg.toLong() * 1000
                compose.waitUntil(arg.toLong() * 1000 + 5_000) { System.currentTimeMillis() >= until }
            }
            "audio" -> feedMicrophone(compose.activity.application, File(arg).readBytes().let { it.copyOfRange(44.coerceAtMost(it.size), it.size) })
            "broker" -> if (arg == "down") ota.stopBroker() else ota.startBroker()
            else -> error("unknown command")
        }
        compose.waitForIdle()
        answerPick()
    }

    private var picked: File? = null

    /** Answers a pending content request (GetContent) with the file of `pick`, as a picker app would. */
    private fun answerPick() {
        val file = picked ?: return
        val activity = shadowOf(compose.activity)
        val request = activity.peekNextStartedActivityForResult()?.intent ?: return
        if (request.action != Intent.ACTION_GET_CONTENT) return
        picked = null
        val uri = Uri.fromFile(file)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
        activity.nextStartedActivityForResult
        compose.waitForIdle()
    }

    /** The first (or n-th, "<text> #n") node showing <text> (or described by it), scrolled into view. */
    private fun node(arg: String): SemanticsNodeInteraction {
        val text = arg.substringBeforeLast(" #")
        val index = arg.substringAfterLast(" #", "1").toIntOrNull()?.minus(1) ?: 0
        val shown = { m: SemanticsMatcher -> compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // In a lazy list, a row below the fold is not composed yet: scroll the lists to it first.
        if (!shown(hasText(text)) && !shown(hasContentDescription(text))) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(hasText(text)) } }
        }
        val matcher = if (shown(hasText(text))) hasText(text) else hasContentDescription(text)
        return compose.onAllNodes(matcher, useUnmergedTree = true)[index].scrolled()
    }

    /** Scrolls the node into view where it sits in a scrollable. */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    private fun hasSetText() = androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(
        androidx.compose.ui.semantics.SemanticsActions.SetText,
    )

    private fun printScreen(after: String) {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            val lines = mutableListOf<Pair<Rect, Int>>() // where each text stands, and its index in texts
            val unlabelled = mutableListOf<Pair<Rect, String>>()
            fun walk(node: SemanticsNode) {
                val start = texts.size
                val bounds = Rect(node.positionInRoot, node.size.toSize()) // also below the fold
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                if (texts.size > start) lines += bounds to start
                node.children.forEach(::walk)
                val state = node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "on" else "off" }
                    ?: "selected".takeIf { node.config.getOrNull(SemanticsProperties.Selected) == true }
                if (state != null) if (texts.size > start) texts[start] += " ($state)" else unlabelled += bounds to state
            }
            walk(root)
            // A switch or radio button without a text of its own: after the top text on its line (its label).
            unlabelled.forEach { (at, state) ->
                lines.filter { it.first.top < at.bottom && it.first.bottom > at.top }.minByOrNull { it.first.top }
                    ?.let { texts[it.second] += " ($state)" }
            }
        }
        println("== $after\n" + texts.filter { it.isNotBlank() }.joinToString(" | "))
    }

    companion object {
        /** Grants RECORD_AUDIO and makes every AudioRecord read [pcm] (PCM16LE), at its real pace, then silence. */
        fun feedMicrophone(app: android.app.Application, pcm: ByteArray) {
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            var at = 0
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    Thread.sleep(size / 32L)
                    for (i in 0 until size) data[offset + i] = if (at < pcm.size) pcm[at++] else 0
                    return size
                }
            })
        }
    }
}
