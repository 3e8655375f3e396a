// Stand-in for a radar plugged into the phone's USB port (OTG), which is not part of this project: a
// CDC-ACM serial device (Espressif's USB vendor id 0x303A, its CDC-ACM serial product 0x1001) with a control
// interface (interrupt IN) and a data interface (bulk OUT and bulk IN), attached through Robolectric's
// ShadowUsbManager with the app's permission granted. Its firmware streams one JSON line per frame,
// {"method":"thing.event.property.post","params":{…readings…}} + CRLF, on the bulk IN endpoint: once a
// second while attached, and at once when its readings change ([send]). Frames wait in the radar's
// FIFO until the host reads them, the oldest dropped when it is full.
// ShadowRadarUsbConnection (a test's or the phone stand-in's @Config shadow) makes a bulk IN transfer
// on a connection to this device read that stream; Robolectric's own connection shadow only takes
// bulk OUT data.
package com.example.air_purifier.devices

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

class UsbRadar(
    val deviceName: String = "/dev/bus/usb/001/002",
    val productName: String = "mmWave Radar",
) {
    private val readings = JSONObject()
    private val fifo = LinkedBlockingQueue<ByteArray>(FIFO_FRAMES)
    private var rest = ByteArray(0)
    @Volatile private var attached = false

    private val control = UsbInterface(0, 0, "CDC Control", UsbConstants.USB_CLASS_COMM, 2, 1).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
    }
    private val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
        setEndpoints(arrayOf(
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
    }
    val device: UsbDevice = UsbDevice.Builder(
        deviceName, 0x303A, 0x1001, UsbConstants.USB_CLASS_MISC, 2, 1, "Espressif", productName, "1.00",
        arrayOf(UsbConfiguration(1, null, 0x80, 250).apply { setInterfaces(arrayOf(control, data)) }),
        SERIAL, false, false, false, false, false,
    ).build(object : IUsbSerialReader.Default() {
        override fun getSerial(packageName: String?) = SERIAL
    })

    /** Plugs the radar in (permission granted) and starts its stream. Call on the main thread. */
    fun attach(app: Application) {
        if (attached) return
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        radars[deviceName] = this
        attached = true
        Thread({
            while (attached) {
                frame()
                Thread.sleep(PERIOD_MS)
            }
        }, "usb-radar").apply { isDaemon = true }.start()
    }

    /** The radar's readings become [values] (merged over the ones it had) and it sends a frame of them. */
    fun send(values: JSONObject) {
        synchronized(readings) { values.keys().forEach { readings.put(it, values.get(it)) } }
        frame()
    }

    private fun frame() {
        val line = synchronized(readings) {
            JSONObject().put("method", "thing.event.property.post").put("params", JSONObject(readings.toString())).toString()
        }
        val bytes = "$line\r\n".toByteArray(Charsets.UTF_8)
        while (!fifo.offer(bytes)) fifo.poll()
    }

    /** A bulk IN transfer: up to [length] bytes of the stream, or -1 when none came within [timeoutMs]. */
    @Synchronized
    fun read(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        if (rest.isEmpty()) rest = fifo.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, rest.size)
        rest.copyInto(buffer, 0, 0, n)
        rest = rest.copyOfRange(n, rest.size)
        return n
    }

    companion object {
        const val PERIOD_MS = 1_000L
        private const val SERIAL = "A4CF12B40D6C"
        private const val FIFO_FRAMES = 8
        private val radars = ConcurrentHashMap<String, UsbRadar>()

        fun attached(deviceName: String): UsbRadar? = radars[deviceName]
    }
}

/** A bulk IN transfer on a connection to an attached [UsbRadar] reads its stream. */
@Implements(UsbDeviceConnection::class)
class ShadowRadarUsbConnection : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var connection: UsbDeviceConnection

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val device = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")
        val radar = UsbRadar.attached(device.deviceName)
        if (radar == null || endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        return radar.read(buffer, length, timeout)
    }
}
