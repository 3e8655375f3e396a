/*
 * Bridges a USB-attached radar to the device repository. A collector started in init watches the
 * device list and opens the first radar set to USB link with a non-blank port key, or stops
 * reading when there is none. open() finds the port and asks for permission if needed, and
 * startReader() claims a bulk IN endpoint, configures the serial line and loops reading on the IO
 * scope. Received bytes build up in a buffer, drainLines() splits them on line ends and
 * parseLine() turns each line into JSON telemetry for the active device id. Status goes out
 * through ui, and release() stops reading, unregisters both receivers and cancels the scope.
 */
package com.example.air_purifier.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceRepository
import com.example.air_purifier.data.RadarLinkMode
import com.example.air_purifier.data.UsbPortInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * Receives serial data from a radar attached over USB (OTG host). The firmware
 * emits one JSON line per frame on the USB CDC-ACM bulk IN endpoint; each parsed
 * line is handed to the [DeviceRepository] as telemetry of the linked device.
 */
class RadarUsbGateway(context: Context, private val devices: DeviceRepository) {
    /**
     * Receivers, strings and the UsbManager all use the application context; the constructor's
     * context is not stored.
     */
    private val app = context.applicationContext
    private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * With a SupervisorJob, a failing child such as a reader does not cancel its siblings, e.g.
     * the device-list collector, and the blocking transfers stay off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _ui = MutableStateFlow(RadarUsbUiState())
    val ui: StateFlow<RadarUsbUiState> = _ui.asStateFlow()

    private var readerJob: Job? = null
    /**
     * This is also the read loop's condition: setting it to null or to another id ends the running
     * loop once its current transfer returns.
     */
    private var activeDeviceId: String? = null

    // Port and device chosen in open(); the device id is used once the USB
    // permission is granted.
    private var pendingKey: String? = null
    /**
     * pendingKey filters permission broadcasts down to the port last passed to open(); both values
     * stay set after the reader starts.
     */
    private var pendingDeviceId: String? = null

    /** List every attached USB device as a port candidate. */
    fun scan(): List<UsbPortInfo> {
        // Every attached device is listed, not only serial ones, and keys include the device path,
        // so two identical devices still get distinct keys.
        val ports = usb.deviceList.values.map { d ->
            UsbPortInfo(
                key = portKey(d),
                label = portLabel(d),
                vendorId = d.vendorId,
                productId = d.productId,
                deviceName = d.deviceName,
            )
        }.sortedBy { it.label }
        // Publishing the list also overwrites the status message, replacing any earlier error text
        // with the found count or the none message.
        _ui.value = _ui.value.copy(
            ports = ports,
            message = if (ports.isEmpty()) app.getString(R.string.usb_none) else app.getString(R.string.usb_found, ports.size),
        )
        return ports
    }

    /** Open [portKey] for [deviceId]: request permission, then start reading. */
    fun open(deviceId: String, portKey: String) {
        // The port is resolved live by key; if it has gone, a rescan refreshes the list and
        // connectedKey is cleared.
        val dev = usb.deviceList.values.firstOrNull { portKey(it) == portKey }
        if (dev == null) {
            scan()
            _ui.value = _ui.value.copy(message = app.getString(R.string.usb_missing), connectedKey = null)
            return
        }
        // Stored before the permission branch so the permission receiver can still start the
        // reader for this device later.
        pendingDeviceId = deviceId
        pendingKey = portKey
        if (usb.hasPermission(dev)) {
            startReader(deviceId, dev)
            return
        }
        // FLAG_MUTABLE lets the system add the device and grant extras that permissionReceiver
        // reads; the intent is limited to this package.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        val pi = PendingIntent.getBroadcast(
            app, 0, Intent(ACTION_USB_PERMISSION).setPackage(app.packageName), flags,
        )
        _ui.value = _ui.value.copy(message = app.getString(R.string.usb_wait_auth))
        usb.requestPermission(dev, pi)
    }

    /**
     * New launches on the cancelled scope do not run, so the gateway cannot be reused after this.
     */
    fun release() {
        stopReader()
        runCatching { app.unregisterReceiver(permissionReceiver) }
        runCatching { app.unregisterReceiver(detachReceiver) }
        scope.cancel()
    }

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != ACTION_USB_PERMISSION) return
            val dev = intent.parcelUsbDevice() ?: return
            // Broadcasts for any port other than the pending one are ignored; on a grant the
            // reader uses the device carried by the intent.
            if (portKey(dev) != pendingKey) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            if (!granted) {
                _ui.value = _ui.value.copy(message = app.getString(R.string.usb_no_permission))
                return
            }
            pendingDeviceId?.let { startReader(it, dev) }
        }
    }

    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
            val gone = intent.parcelUsbDevice() ?: return
            // Only a detach of the connected port stops the reader, but every detach rescans so
            // the port list stays current.
            if (portKey(gone) == _ui.value.connectedKey) {
                stopReader()
                _ui.value = _ui.value.copy(message = app.getString(R.string.usb_unplugged), connectedKey = null)
            }
            scan()
        }
    }

    /**
     * Kotlin runs this after the property initializers above, so both receivers already exist when
     * they are registered here.
     */
    init {
        _ui.value = RadarUsbUiState(message = app.getString(R.string.usb_tap_scan))
        ContextCompat.registerReceiver(
            app, permissionReceiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            app, detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), ContextCompat.RECEIVER_EXPORTED,
        )
        // Keep the reader attached to the first radar linked over USB.
        scope.launch {
            devices.devices.collect { list ->
                val radar = list.firstOrNull {
                    it.type.isRadar && it.radarLinkMode == RadarLinkMode.USB && it.radarUsbKey.isNotBlank()
                }
                if (radar == null) {
                    stopReader()
                    return@collect
                }
                // Re-emissions for the radar already being read are ignored, so unrelated list
                // updates do not reopen the port; a changed id or key does reopen it.
                if (activeDeviceId == radar.id && _ui.value.connectedKey == radar.radarUsbKey) return@collect
                open(radar.id, radar.radarUsbKey)
            }
        }
    }

    private fun startReader(deviceId: String, device: UsbDevice) {
        // Any earlier reader is stopped first, and its loop exits because activeDeviceId no longer
        // matches its id.
        stopReader()
        activeDeviceId = deviceId
        val conn = usb.openDevice(device) ?: run {
            _ui.value = _ui.value.copy(message = app.getString(R.string.usb_open_fail))
            return
        }
        // If no claimed interface yields a bulk IN endpoint, the connection is closed before
        // returning.
        val epIn = claimBulkIn(conn, device) ?: run {
            conn.close()
            _ui.value = _ui.value.copy(message = app.getString(R.string.usb_no_endpoint))
            return
        }
        // The line is configured after claiming and before the first read; configuration failures
        // do not stop the reader.
        configureCdc(conn)

        val key = portKey(device)
        // connectedKey is published before the loop starts, and the collector's duplicate check
        // relies on it.
        _ui.value = _ui.value.copy(connectedKey = key, message = app.getString(R.string.usb_receiving_from, portLabel(device)))

        readerJob = scope.launch {
            // One max packet, but never below 64 bytes: e.g. an endpoint reporting 512 gives 512,
            // and one reporting 16 gives 64.
            val buf = ByteArray(epIn.maxPacketSize.coerceAtLeast(64))
            val line = StringBuilder()
            try {
                // Cancelling the job does not interrupt the blocking transfer, so stopping relies
                // on this id check and takes at most about one 800 ms timeout.
                while (activeDeviceId == deviceId) {
                    try {
                        // Zero or negative results, such as a timeout, append nothing and the loop
                        // reads again; only a thrown exception ends it.
                        val n = conn.bulkTransfer(epIn, buf, buf.size, 800)
                        if (n > 0) {
                            // Text without a line end stays in the builder until a later chunk
                            // completes it.
                            line.append(String(buf, 0, n, Charsets.UTF_8))
                            drainLines(deviceId, line)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "usb read stopped: ${e.message}")
                        _ui.value = _ui.value.copy(message = app.getString(R.string.usb_read_interrupt, e.message ?: ""))
                        break
                    }
                }
            } finally {
                // The connection is closed however the loop ends, including by cancellation.
                runCatching { conn.close() }
            }
        }
    }

    /** Pull complete `\n`/`\r` lines out of [buffer], parse each, feed the cache. */
    private fun drainLines(deviceId: String, buffer: StringBuilder) {
        // Example: for the buffer {"a":1}\r\n{"b" the first pass yields {"a":1}, the second pass
        // finds the lone \n and skips it as blank, and {"b" stays for the next read.
        while (true) {
            val s = buffer.toString()
            val end = s.indexOfFirst { it == '\n' || it == '\r' }
            if (end < 0) return
            val raw = s.substring(0, end).trim()
            buffer.delete(0, end + 1)
            if (raw.isBlank()) continue
            // Lines that are not valid JSON objects are dropped without notice.
            val payload = parseLine(raw) ?: continue
            devices.applyUsbTelemetry(deviceId, payload)
        }
    }

    /**
     * Clearing the id is what ends the loop; the loop's finally then closes the connection.
     */
    private fun stopReader() {
        activeDeviceId = null
        readerJob?.cancel()
        readerJob = null
    }

    /**
     * Interfaces are force-claimed in order and the first bulk IN endpoint wins; interfaces
     * claimed before it stay claimed.
     */
    private fun claimBulkIn(conn: UsbDeviceConnection, device: UsbDevice): UsbEndpoint? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (!conn.claimInterface(iface, true)) continue
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_IN) {
                    return ep
                }
            }
        }
        return null
    }

    /** Configure the CDC-ACM channel to 115200 8N1 and raise DTR + RTS; failures are ignored. */
    private fun configureCdc(conn: UsbDeviceConnection) {
        // SET_LINE_CODING: 115200 baud, 1 stop bit, no parity, 8 data bits.
        val lineCoding = byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0, 0, 8)
        // Both requests share one runCatching, so if the first throws the second is skipped; the
        // returned transfer lengths are not checked.
        runCatching {
            conn.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.size, 1000)
            // SET_CONTROL_LINE_STATE: assert DTR + RTS.
            conn.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 1000)
        }
    }

    companion object {
        private const val TAG = "RadarUsbGateway"
        private const val ACTION_USB_PERMISSION = "com.example.air_purifier.USB_PERMISSION"

        /**
         * Example: vendor 1234, product 5678 at /dev/bus/usb/001/002 gives
         * 1234:5678:/dev/bus/usb/001/002.
         */
        fun portKey(device: UsbDevice) =
            "${device.vendorId}:${device.productId}:${device.deviceName}"

        /**
         * A null or blank productName falls back to the last path segment, e.g. 002  (04D2:162E)
         * for vendor 1234 and product 5678.
         */
        fun portLabel(device: UsbDevice): String {
            val name = device.productName?.takeIf { it.isNotBlank() }
                ?: device.deviceName.substringAfterLast('/')
            val vid = device.vendorId.toString(16).uppercase().padStart(4, '0')
            val pid = device.productId.toString(16).uppercase().padStart(4, '0')
            return "$name  ($vid:$pid)"
        }

        /** Unwrap a serial JSON body to the telemetry object, or null if invalid. */
        fun parseLine(raw: String): JSONObject? {
            // A body of the form {"params":{...}} yields the inner object, any other object is
            // returned whole, and arrays or malformed text give null.
            val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            return obj.optJSONObject("params") ?: obj
        }
    }
}

/** The [UsbDevice] carried by a USB broadcast, if any. */
internal fun Intent.parcelUsbDevice(): UsbDevice? =
    IntentCompat.getParcelableExtra(this, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
