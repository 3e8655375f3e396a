/*
 * Runs an EspTouch task on the IO dispatcher, sending the Wi-Fi SSID, BSSID and password to
 * devices, and maps its results to a ProvisionResult. taskRef holds the running task so that
 * cancel() can interrupt it from another thread. Each provision() call first cancels any earlier
 * task. Exceptions become a failed result instead of being thrown.
 */
package com.example.air_purifier.provision

import android.content.Context

import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchTask
import com.espressif.iot.esptouch.util.ByteUtil
import com.espressif.iot.esptouch.util.TouchNetUtil
import com.example.air_purifier.mqtt.DeviceIds

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 使用 esptouch 的 EsptouchTask 在本地网络中配网。
 */
class EspTouchProvisioner {

    private val taskRef = AtomicReference<IEsptouchTask?>(null)

    suspend fun provision(
        context: Context,
        ssid: String,
        bssid: String,
        password: String,
        ssidBytes: ByteArray? = null,
        expectCount: Int = 1,
        broadcast: Boolean = true
    ): ProvisionResult = withContext(Dispatchers.IO) {
        cancel()
        // Declared outside try so that finally can clear exactly this call's task, even when
        // construction throws and it stays null.
        var task: EsptouchTask? = null
        try {
            // Given ssidBytes are used as they are, instead of re-encoding the ssid string.
            val ssidRaw = ssidBytes ?: ByteUtil.getBytesByString(ssid)
            val bssidRaw = TouchNetUtil.parseBssid2bytes(bssid)
            val passwordRaw = ByteUtil.getBytesByString(password)
            task = EsptouchTask(ssidRaw, bssidRaw, passwordRaw, context.applicationContext)
            task.setPackageBroadcast(broadcast)
            taskRef.set(task)

            val results = task.executeForResults(expectCount)
            if (results.isNullOrEmpty()) {
                return@withContext ProvisionResult(
                    success = false,
                    message = "配网失败：未收到设备响应（请确认设备已进入配网模式，且手机与设备同在 2.4G Wi-Fi）"
                )
            }
            val first = results[0]
            // Only the first result decides cancel or failure, so a cancelled first result reports
            // cancellation even if later ones succeeded.
            if (first.isCancelled) {
                return@withContext ProvisionResult(success = false, message = "已取消配网")
            }
            if (first.isSuc) {
                val okResults = results.filter { it.isSuc && !it.isCancelled }
                val primaryBssid = okResults.firstOrNull()?.bssid.orEmpty()
                val primaryIp = okResults.firstOrNull()?.inetAddress?.hostAddress
                // The id comes from the first successful result's BSSID, and a null id from
                // DeviceIds becomes an empty string.
                val deviceId = DeviceIds.fromBssid(primaryBssid).orEmpty()
                return@withContext ProvisionResult(
                    success = true,
                    deviceId = deviceId,
                    deviceBssid = primaryBssid,
                    deviceIp = primaryIp,
                    message = "一键配网成功：${okResults.size} 台设备"
                )
            }
            ProvisionResult(
                success = false,
                message = "一键配网失败，请确认设备已上电并处于配网状态后重试"
            )
        } catch (e: Exception) {
            ProvisionResult(
                success = false,
                message = "一键配网异常：${e.message ?: e.javaClass.simpleName}"
            )
        } finally {
            // Only this call's task is cleared; a newer provision's stays for cancel().
            taskRef.compareAndSet(task, null)
        }
    }

    fun cancel() {
        // getAndSet clears the reference before interrupting, so two concurrent cancels interrupt
        // a task only once.
        taskRef.getAndSet(null)?.interrupt()
    }
}
