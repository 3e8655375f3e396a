/*
 * Keeps navigation route strings in one place. Templates with braced placeholders declare the
 * arguments, and the helper functions build concrete paths that match them.
 */
package com.example.air_purifier.ui.navigation

internal object Routes {
  public const val AUTH: String = "auth"

  public const val HOME: String = "home"

  public const val SCENE: String = "scene"

  public const val PROFILE: String = "profile"

  public const val DEVICE_DETAIL: String = "device/{deviceId}"

  public const val DEBUG: String = "debug"

  public const val DEVICE_MANAGE: String = "device_manage"

  public const val ADD_DEVICE: String = "add_device"

  public const val TELEMETRY_HISTORY: String = "telemetry/{deviceId}/{metric}"

  public const val EDIT_PROFILE: String = "edit_profile"

  public const val DEVICE_SHARE: String = "device_share"

  public const val SETTINGS: String = "settings"

  public const val HELP: String = "help"

  public const val VOICE: String = "voice"

  /**
   * Fills the DEVICE_DETAIL template, so deviceDetail("42") yields "device/42". The id is inserted
   * as given, with no encoding.
   */
  public fun deviceDetail(id: String): String = "device/$id"

  /**
   * Fills TELEMETRY_HISTORY in argument order, so telemetryHistory("a1", "pm25") yields
   * "telemetry/a1/pm25".
   */
  public fun telemetryHistory(id: String, metric: String): String =
      "telemetry/$id/$metric"
}
