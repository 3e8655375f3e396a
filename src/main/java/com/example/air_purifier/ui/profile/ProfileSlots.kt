/*
 * Supplies composable lambdas for the profile screen's buttons and its logout confirmation dialog.
 * Each lambda resolves a string resource when composed, so the text follows the current locale.
 * Lambdas with a RowScope receiver plug into Button content slots, while plain ones suit dialog
 * title and text parameters.
 */
package com.example.air_purifier.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R

internal object ProfileSlots {
  internal val exitButtonText: @Composable RowScope.() -> Unit = {
    val text = stringResource(R.string.exit)
    Text(text = text)
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    val text = stringResource(R.string.cancel)
    Text(text = text)
  }

  internal val logoutTitleText: @Composable () -> Unit = {
    val text = stringResource(R.string.logout)
    Text(text = text)
  }

  internal val logoutConfirmText: @Composable () -> Unit = {
    val text = stringResource(R.string.logout_confirm)
    Text(text = text)
  }

  internal val loginRegisterButtonText: @Composable RowScope.() -> Unit = {
    val text = stringResource(R.string.login_register)
    Text(text = text)
  }

  /**
   * Lays out an icon, an 8 dp gap and the logout label in the button's row. The icon has a null
   * content description, so the label comes from the text beside it.
   */
  internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.Logout, contentDescription = null)
    Spacer(modifier = Modifier.size(8.dp))
    val text = stringResource(R.string.logout)
    Text(text = text)
  }
}
