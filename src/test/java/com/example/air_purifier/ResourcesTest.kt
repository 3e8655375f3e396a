/*
 * Reads a string, resource names, a colour and a formatted string through generated R ids under
 * Robolectric, checking that each id resolves to this app's own packaged resources.
 */
package com.example.air_purifier

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val res = ApplicationProvider.getApplicationContext<Application>().resources

    @Test fun idsOfRJavaResolveToTheAppsResources() {
        assertEquals("Smart Home", res.getString(R.string.app_name))
        assertEquals("com.example.air_purifier:style/Theme.Airpurifier", res.getResourceName(R.style.Theme_Airpurifier))
        assertEquals("com.example.air_purifier:drawable/device_air_purifier", res.getResourceName(R.drawable.device_air_purifier))
        assertEquals("com.example.air_purifier:mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher))
        assertEquals("com.example.air_purifier:xml/backup_rules", res.getResourceName(R.xml.backup_rules))
        // 0xFF018786 is a Long literal, and toInt keeps its low 32 bits, which is the signed ARGB
        // int that getColor returns.
        assertEquals(0xFF018786.toInt(), res.getColor(R.color.teal_700, null))
    }

    @Test fun placeholdersFormat() {
        // The string takes a float and then an integer, so 24.5f renders as 24.5 and 52 as 52.
        assertEquals("24.5℃ · Humidity 52%", res.getString(R.string.temp_humidity, 24.5f, 52))
    }
}
