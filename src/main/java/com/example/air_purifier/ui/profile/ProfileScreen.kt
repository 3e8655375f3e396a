package com.example.air_purifier.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.UserAccount

/**
 * The "me" tab: the account, the device counts and the entries to the other screens. Log out asks
 * for a confirmation first.
 */
@Composable
fun ProfileScreen(
    deviceCount: Int,
    favoriteCount: Int,
    account: UserAccount?,
    onSignIn: () -> Unit,
    onEditProfile: () -> Unit,
    onManageDevices: () -> Unit,
    onShareDevice: () -> Unit,
    onSettings: () -> Unit,
    onDebug: () -> Unit,
    onHelp: () -> Unit,
    onAbout: () -> Unit,
    onSignOut: () -> Unit,
) {
    var confirmLogout by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (account == null) {
            Text(stringResource(R.string.not_logged_in), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.account_intro))
            Button(onClick = onSignIn, content = ProfileSlots.loginRegisterButtonText)
        } else {
            Text(account.displayName, style = MaterialTheme.typography.titleLarge)
            account.phone?.let { Text(stringResource(R.string.phone_line, it)) }
        }
        Row {
            Text(stringResource(R.string.device_count, deviceCount), Modifier.padding(end = 16.dp))
            Text("${stringResource(R.string.favorite)} $favoriteCount")
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        if (account != null) ProfileEntry(R.string.edit_profile, onEditProfile)
        ProfileEntry(R.string.device_manage, onManageDevices)
        ProfileEntry(R.string.device_share, onShareDevice)
        ProfileEntry(R.string.settings, onSettings)
        ProfileEntry(R.string.debug_info, onDebug)
        ProfileEntry(R.string.help_feedback, onHelp)
        ProfileEntry(R.string.about, onAbout)
        if (account != null) {
            OutlinedButton(
                onClick = { confirmLogout = true },
                modifier = Modifier.fillMaxWidth(),
                content = ProfileSlots.logoutButtonContent,
            )
        }
    }
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = ProfileSlots.logoutTitleText,
            text = ProfileSlots.logoutConfirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        onSignOut()
                    },
                    content = ProfileSlots.exitButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, content = ProfileSlots.cancelButtonText)
            },
        )
    }
}

@Composable
private fun ProfileEntry(label: Int, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(label)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
