/*
 * Builds the app's shared repositories and network clients once in onCreate and exposes them as
 * read-only properties plus a static instance. The construction order follows dependencies: one
 * session store backs both the REST client and the cloud link, the repositories take the REST
 * client, and SessionSync combines them with MQTT. Callbacks then route WebSocket text into shares
 * and devices, send MQTT payloads into the device repository, and wipe local state when the
 * session is reported invalid. onCreate ends by calling ensureCloudConnected, which starts sync
 * and connection only when an access token exists.
 */
package com.example.air_purifier

import android.app.Application
import android.content.Context
import android.util.Log

import com.example.air_purifier.auth.WeChatApi
import com.example.air_purifier.data.AccountRepository
import com.example.air_purifier.data.DeviceRepository
import com.example.air_purifier.data.SessionSync
import com.example.air_purifier.data.ShareRepository
import com.example.air_purifier.data.VoiceHistoryStore
import com.example.air_purifier.i18n.AppLocale
import com.example.air_purifier.mqtt.MqttBrokerClient
import com.example.air_purifier.mqtt.MqttTopics
import com.example.air_purifier.net.AppCloudLink
import com.example.air_purifier.net.AppCommLog
import com.example.air_purifier.net.AppRealtimePush
import com.example.air_purifier.net.AuraAppClient
import com.example.air_purifier.net.AuraSessionStore
import com.example.air_purifier.net.PendingSensitiveActionStore
import com.example.air_purifier.usb.RadarUsbGateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AirPurifierApp : Application() {

  lateinit var accounts: AccountRepository
    private set
  lateinit var devices: DeviceRepository
    private set
  lateinit var shares: ShareRepository
    private set
  lateinit var voiceHistory: VoiceHistoryStore
    private set
  lateinit var appApi: AuraAppClient
    private set
  lateinit var cloudLink: AppCloudLink
    private set
  lateinit var pendingActions: PendingSensitiveActionStore
    private set
  lateinit var radarUsb: RadarUsbGateway
    private set
  lateinit var sessionSync: SessionSync
    private set
  lateinit var mqtt: MqttBrokerClient
    private set
  /**
   * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
   * launched blocks on the main thread without a redispatch when already there.
   */
  private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  override fun attachBaseContext(base: Context) {
    // Wrapping here, before onCreate, applies the chosen locale to application-level resources.
    super.attachBaseContext(AppLocale.wrap(base))
  }

  override fun onCreate() {
    super.onCreate()
    // Set first, so AirPurifierApp.instance is readable from here on; reading it before onCreate
    // throws UninitializedPropertyAccessException.
    instance = this
    AppCommLog.bind(this)
    WeChatApi.init(this)
    mqtt = MqttBrokerClient(this)
    // The same store instance is handed to appApi and cloudLink.
    val sessionStore = AuraSessionStore(this)
    appApi = AuraAppClient(this, sessionStore)
    accounts = AccountRepository(this, appApi)
    devices = DeviceRepository(this, appApi)
    shares = ShareRepository(this, appApi)
    voiceHistory = VoiceHistoryStore(this)
    radarUsb = RadarUsbGateway(this, devices)
    // Must follow every dependency it takes, since reading an unset lateinit throws.
    sessionSync = SessionSync(appApi, devices, accounts, shares, mqtt)
    cloudLink = AppCloudLink(this, sessionStore)
    pendingActions = PendingSensitiveActionStore(this)

    // Wipes the local account, queued sensitive actions, sync and the WebSocket together.
    appApi.onUserSessionInvalid = {
      accounts.clearLocalSession()
      pendingActions.clear()
      sessionSync.unbind()
      cloudLink.disconnect()
    }
    // A SHARE push is merged into shares, and when applyRealtimePush returns true the device list
    // is refreshed in the background, with failures only logged.
    cloudLink.onText = { raw ->
      val push = AppRealtimePush.parse(raw)
      if (push != null && push.kind == AppRealtimePush.Kind.SHARE) {
        shares.mergeFromWire(push.params)
      }
      if (devices.applyRealtimePush(raw)) {
        appScope.launch {
          runCatching { sessionSync.refreshDevices() }
            .onFailure { Log.w("AirPurifierApp", "ws ls refresh: ${it.message}") }
        }
      }
    }
    // Device reports over MQTT (dev/{id}/p/post, dev/{id}/e/tele) merge into the device list.
    mqtt.onMessage = { topic, payload ->
      val deviceId = MqttTopics.deviceIdFromDevTopic(topic)
      val params = runCatching { JSONObject(payload).optJSONObject("params") }.getOrNull()
      if (deviceId != null && params != null) {
        // Topics ending in /e/tele go to telemetry and any other device topic to property posts. A
        // payload that isn't JSON or has no params object is dropped.
        if (topic.endsWith("/e/tele")) devices.applyTelemetry(deviceId, params) else devices.applyPropertyPost(deviceId, params)
      }
    }
    Log.i("AirPurifierApp", "AURA api/app/v1 client ready")
    ensureCloudConnected()
  }

  /** The process ends: the USB reader stops and the gateway's receivers go. */
  override fun onTerminate() {
    radarUsb.release()
    super.onTerminate()
  }

  /** 检查本地 token，并统一触发设备同步与 Cloud WS 连接；恢复会话失败时仍会连接。 */
  fun ensureCloudConnected() {
    // Returns quietly if called before onCreate has built these.
    if (!::appApi.isInitialized || !::cloudLink.isInitialized) return
    if (!appApi.hasAccessToken()) {
      Log.i("AirPurifierApp", "session start no token")
      cloudLink.disconnect()
      if (::sessionSync.isInitialized) sessionSync.unbind()
      return
    }
    val uid = accounts.currentUser.value?.userId
    Log.i("AirPurifierApp", "session start userId=$uid token=yes")
    // Sync starts at once with the cached user id, which may be null, without waiting for the
    // network.
    sessionSync.start(uid)
    cloudLink.connectIfLoggedIn()
    appScope.launch {
      runCatching {
        // If the fetch or any later step throws, the remaining steps are skipped, yet
        // connectIfLoggedIn below still runs.
        val profile = withContext(Dispatchers.IO) { appApi.getProfile() }
        accounts.adoptCloudProfile(profile)
        sessionSync.start(accounts.currentUser.value?.userId)
        sessionSync.refreshDevices()
      }.onFailure {
        Log.w("AirPurifierApp", "restore session: ${it.message}")
      }
      cloudLink.connectIfLoggedIn()
    }
  }

  fun syncDeviceTopicsIfReady() {
    // Does nothing until onCreate has built sessionSync.
    if (::sessionSync.isInitialized) sessionSync.syncDeviceTopics()
  }

  companion object {
    lateinit var instance: AirPurifierApp
      private set
  }
}
