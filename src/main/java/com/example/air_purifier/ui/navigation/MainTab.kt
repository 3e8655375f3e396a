/*
 * Lists the main tabs, pairing each navigation route with a label string resource and an outlined
 * icon for rendering.
 */
package com.example.air_purifier.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Home
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.air_purifier.R

internal enum class MainTab(public val route: String, @param:StringRes public val labelRes: Int,
    public val icon: ImageVector) {
  /**
   * Each route string equals the matching constant in Routes (HOME, SCENE, PROFILE), so a selected
   * tab can navigate to its destination directly.
   */
  HOME(route = "home", labelRes = R.string.home, icon = Icons.Outlined.Home),
  SCENE(route = "scene", labelRes = R.string.scene, icon = Icons.Outlined.AutoAwesome),
  PROFILE(route = "profile", labelRes = R.string.profile, icon = Icons.Outlined.AccountCircle),
}
