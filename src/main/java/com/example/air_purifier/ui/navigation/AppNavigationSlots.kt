/*
 * Holds composable lambdas for button and dialog slots. Lambdas with a RowScope receiver fit a
 * Button's content slot, and plain ones fit title or text slots.
 */
package com.example.air_purifier.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.air_purifier.R

object AppNavigationSlots {
  internal val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.got_it))
  }

  internal val contactSupportText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.contact_support))
  }

  internal val debugGotItButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.got_it))
  }

  /**
   * Unlike the other slots, this text is a hardcoded literal rather than a string resource, so it
   * does not change with locale.
   */
  internal val debugCommandFailedText: @Composable () -> Unit = {
    Text(text = "命令失败（调试）")
  }
}
