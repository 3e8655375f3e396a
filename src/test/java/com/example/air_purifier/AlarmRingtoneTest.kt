/*
 * Edits one alarm on a purifier's page through the UI, checking the cloud after each step. It
 * signs in and adds a purifier by ID, powers it from the home list and opens its page. Next it
 * creates an alarm with a note and two weekdays. A text file is refused and a .wav is uploaded and
 * then deleted. Finally the alarm is saved and switched off. upload answers the app's file request
 * with Robolectric shadows in place of a real picker.
 */
package com.example.air_purifier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An alarm edited on the purifier's page, with ringtones uploaded from files, refused, deleted. */
@RunWith(RobolectricTestRunner::class)
class AlarmRingtoneTest : ScreenTestBase() {
    @get:Rule val files = TemporaryFolder()
    private val id = "aabbccddee01"

    /**
     * Not every node can be scrolled to, so a failed scroll is ignored and the click still
     * happens.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Upload ringtone, answered by the system picker with [file]. */
    private fun upload(file: File) {
        // The app must start an ACTION_GET_CONTENT request. The file's URI is then registered with
        // the shadow content resolver so the app can read it. The result is delivered on the UI
        // thread, as a real result would be.
        tap("Upload ringtone")
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val uri = Uri.fromFile(file)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
    }

    @Test fun editAlarmUploadRefuseDeleteRingtoneThenSwitchOff() {
        signInByPhone("13800138000")
        addPurifierById(id, "Hall purifier")
        compose.waitUntil(30_000) { id in cloud.deviceIds() }
        await("Cloud: Connected") // back on the home tab
        compose.onNode(hasContentDescription("Power") and hasParent(hasText("Hall purifier", substring = true))).performClick()
        tap("Hall purifier")
        await("AI fan speed")

        tap("Add")
        field("Note", "Wake up")
        tap("Mon")
        tap("Sat")
        upload(files.newFile("notes.txt").apply { writeText("not a sound") })
        await("Unsupported format")
        // The body is 44 + 3200 = 3244 bytes under a .wav name.
        upload(files.newFile("bell.wav").apply { writeBytes(ByteArray(44 + 3200)) })
        compose.waitUntil(30_000) { "bell.wav" in cloud.soundNames(id) }
        await("bell.wav")
        compose.onNodeWithContentDescription("Delete ringtone").performScrollTo().performClick()
        // The confirmation dialog adds another "Delete" node, and the last match is its button.
        compose.onAllNodes(hasText("Delete")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(30_000) { "bell.wav" !in cloud.soundNames(id) }
        tap("Refresh")
        await("No custom ringtones yet")
        tap("Save")
        compose.waitUntil(30_000) { cloud.alarms(id).size == 1 }
        val alarm = cloud.alarms(id)[0].toString()
        check("Wake up" in alarm) { alarm }

        // The alarm's switch turns it off at the device.
        compose.onNode(isToggleable() and hasAnySibling(hasText("07:30")), useUnmergedTree = true).performScrollTo().performClick()
        // optBoolean defaults to true, so a missing field counts as on; the wait ends only when
        // enabled is explicitly false.
        compose.waitUntil(30_000) { cloud.alarms(id)[0].optBoolean("enabled", true).not() }
        await("0 of 1 on")
    }
}
