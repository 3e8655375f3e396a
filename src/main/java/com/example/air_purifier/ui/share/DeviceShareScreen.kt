/*
 * Renders the device-sharing screen for the account passed in, backed by ShareViewModel. The view
 * model's shares list is only a recomposition key; the outgoing and incoming lists come from the
 * view model's outgoing and incoming functions for the current account. With no account, only a
 * login prompt is shown. Otherwise two chips switch between the two lists, and each card calls
 * back into the view model with the share id and account. New shares come from a dialog that
 * collects a device, an 11-digit phone, an optional remark of at most 20 characters and a
 * permission. View-model messages appear once in a snackbar and are then cleared.
 */
package com.example.air_purifier.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.SharePermission
import com.example.air_purifier.data.ShareStatus
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.UserAccount
import com.example.air_purifier.i18n.labelRes
import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * 设备共享：
 *  - 已登录用户可把设备通过手机号共享给他人；
 *  - 已登录用户也可处理他人共享给自己的设备。
 *
 * 共享记录由 [ShareViewModel] 持有。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceShareScreen(
    //可共享的设备
    devices: List<SmartDevice>,
    //当前登录账号；为 null 时只展示登录提示
    account: UserAccount?,
    viewModel: ShareViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED. shares is never read directly; it only keys the remembered lists below.
    val shares by viewModel.shares.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // Plain remember keeps the tab and the dialog flag across recompositions but not across
    // recreation of the composition, so both fall back to OUTGOING and closed.
    val tab = remember { mutableStateOf(ShareTab.OUTGOING) }
    val showCreate = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // The lambdas ignore shares and read the view model instead. Keying on shares makes each new
    // emission rebuild both lists; keying on account rebuilds them after login, logout or an
    // account switch.
    val outgoing = remember(shares, account) { viewModel.outgoing(account) }
    val incoming = remember(shares, account) { viewModel.incoming(account) }

    // Keyed on userId, so this runs on first composition and again whenever the logged-in user
    // changes. When the key becomes null on logout, the effect restarts but skips the refresh.
    LaunchedEffect(account?.userId) {
        if (account != null) viewModel.refresh()
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. Clearing moves the key away from the text, so the same text sent again
    // later changes the key and shows again instead of being ignored as an unchanged value.
    LaunchedEffect(message) {
        val text = message
        if (!text.isNullOrBlank()) {
            snackbar.showSnackbar(text)
            viewModel.clearMessage()
        }
    }

    // Requiring account here lets the dialog's confirm lambda pass a non-null account. The flag is
    // not reset when the account turns null.
    if (showCreate.value && account != null) {
        // The dialog keeps its field state in its own remember calls, so closing it discards that
        // state and reopening it starts from defaults.
        CreateShareDialog(
            devices = devices,
            onDismiss = { showCreate.value = false },
            onConfirm = { device, phone, shareName, permission ->
                viewModel.createShare(account, device, phone, shareName, permission) {
                    // The dialog closes only when the view model calls this completion lambda.
                    // While that call has not come, the dialog stays open with its inputs intact.
                    showCreate.value = false
                }
            },
        )
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.device_share)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    if(account!=null){
                        IconButton(onClick = { showCreate.value = true }){
                           Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.start_share))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // This hint is shown in both the guest and the logged-in states.
            Text(
                text = stringResource(R.string.share_demo_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            // The guest branch ends with return@Column, which leaves the Column content lambda
            // early so no tabs or list are composed without an account. That early exit is also
            // why account can be treated as non-null in the card callbacks below.
            if (account == null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Outlined.Share, contentDescription = null, tint = BrandTeal, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.share_need_login), fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.share_login_hint),
                        color = InkSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.go_login)) }
                }
                return@Column
            }

            // Each chip label formats its list size into the string, so the counts always reflect
            // the currently remembered lists.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = tab.value == ShareTab.OUTGOING,
                    onClick = { tab.value = ShareTab.OUTGOING },
                    label = { Text(stringResource(R.string.share_outgoing, outgoing.size)) },
                )
                FilterChip(
                    selected = tab.value == ShareTab.INCOMING,
                    onClick = { tab.value = ShareTab.INCOMING },
                    label = { Text(stringResource(R.string.share_incoming, incoming.size)) },
                )
            }
            Spacer(Modifier.height(12.dp))

            // The same list variable drives both the empty check and the LazyColumn, so they
            // always agree on which tab is shown.
            val list = if (tab.value == ShareTab.OUTGOING) outgoing else incoming

            if (list.isEmpty()) {
                // The create button inside the hint appears only on the outgoing tab; onCreate
                // reuses the same flag as the top-bar action.
                EmptyShareHint(
                    isOutgoing = tab.value == ShareTab.OUTGOING,
                    onCreate = { showCreate.value = true },
                )
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Keying by share id keeps each item's identity when the list changes order.
                    // LazyColumn requires keys to be unique, so two shares with the same id in one
                    // list would throw.
                    items(list.size, key = { list[it].id }) { index ->
                        val share = list[index]
                        // All three callbacks capture share.id and the current account. ShareCard
                        // decides which of them can be reached for the given direction and status.
                        ShareCard(
                            share = share,
                            isOutgoing = tab.value == ShareTab.OUTGOING,
                            onAccept = { viewModel.accept(share.id, account) },
                            onReject = { viewModel.reject(share.id, account) },
                            onRevoke = { viewModel.revoke(share.id, account) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the empty-state text for the chosen direction and offers a create button only for
 * outgoing shares, since incoming ones are created by other users.
 */
@Composable
private fun EmptyShareHint(isOutgoing: Boolean, onCreate: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (isOutgoing) stringResource(R.string.share_outgoing_empty) else stringResource(R.string.share_incoming_empty),
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (isOutgoing) stringResource(R.string.share_outgoing_empty_hint) else stringResource(R.string.share_incoming_empty_hint),
            color = InkSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        if (isOutgoing) {
            Spacer(Modifier.height(16.dp))
            Button(onClick = onCreate) { Text(stringResource(R.string.start_share)) }
        }
    }
}

/**
 * Renders one share as a card, and the direction flag chooses both the counterpart shown and the
 * actions offered. Accept and reject are offered only for a pending incoming share. Every other
 * case, including a pending outgoing share or an accepted incoming one, shows a single
 * error-coloured button wired to onRevoke. Its label reads as revoke for outgoing and remove for
 * incoming.
 */
@Composable
internal fun ShareCard(
    share: DeviceShare,
    isOutgoing: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onRevoke: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BoxIcon()
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width, so the status chip stays
            // pinned to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(share.deviceName, fontWeight = FontWeight.SemiBold)
                // Outgoing cards name the recipient (member); incoming cards name the owner. Each
                // is formatted with name and phone.
                Text(
                    if (isOutgoing) {
                        stringResource(R.string.share_to, share.memberName, share.memberPhone)
                    } else {
                        stringResource(R.string.share_from, share.ownerName, share.ownerPhone)
                    },
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            StatusChip(share.status)
        }
        // The permission label is resolved first and then formatted into the surrounding line.
        Text(
            stringResource(R.string.permission_line, stringResource(share.permission.labelRes())),
            color = InkSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 待处理的收到的共享可接受或拒绝，其余情况只能撤销 / 移除
            if (!isOutgoing && share.status == ShareStatus.PENDING) {
                Button(onClick = onAccept, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.accept)) }
                OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.reject)) }
            } else {
                TextButton(onClick = onRevoke) {
                    Text(
                        if (isOutgoing) stringResource(R.string.revoke_share) else stringResource(R.string.remove_share),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed 44dp circular badge with the share icon on a teal fill at 15% alpha.
 */
@Composable
private fun BoxIcon() {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(BrandTeal.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.Share, contentDescription = null, tint = BrandTeal)
    }
}

/**
 * Shows the status label in a colour chosen by status: orange for pending, teal for accepted,
 * secondary ink for rejected or revoked.
 */
@Composable
private fun StatusChip(status: ShareStatus) {
    // The when has no else branch, so a new ShareStatus constant will not compile until it gets a
    // colour here.
    val color = when (status) {
        ShareStatus.PENDING -> BrandOrange
        ShareStatus.ACCEPTED -> BrandTeal
        ShareStatus.REJECTED, ShareStatus.REVOKED -> InkSecondary
    }
    Text(
        text = stringResource(status.labelRes()),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = color,
    )
}

/**
 * Holds the form state and hands the chosen values to onConfirm. Closing is left entirely to the
 * caller through onDismiss or the confirm completion.
 */
@Composable
private fun CreateShareDialog(
    devices: List<SmartDevice>,
    onDismiss: () -> Unit,
    onConfirm: (SmartDevice, phone: String, name: String, SharePermission) -> Unit,
) {
    // The first device is preselected. This state is not keyed on devices, so a later change to
    // the list does not reselect.
    var selectedId by remember { mutableStateOf(devices.firstOrNull()?.id ?: "") }
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var permission by remember { mutableStateOf(SharePermission.CONTROL) }
    // Recomputed on every recomposition. If the selected id is no longer in devices, or devices is
    // empty, this is null. The confirm button is enabled only when this is non-null and the phone
    // has exactly 11 characters. Its onClick also bails out on null before calling onConfirm, and
    // the remark is passed through even when empty.
    val selectedDevice = devices.firstOrNull { it.id == selectedId }

    // Tapping outside the dialog and the cancel button both route to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.start_share)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.select_device), style = MaterialTheme.typography.labelLarge)
                // With an empty device list, only a notice is shown, and confirm stays disabled
                // because no device can be selected.
                if (devices.isEmpty()) {
                    Text(stringResource(R.string.no_share_device), color = InkSecondary)
                } else {
                    // horizontalScroll lets many device chips overflow sideways instead of
                    // wrapping.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    ) {
                        devices.forEach { device ->
                            FilterChip(
                                selected = selectedId == device.id,
                                onClick = { selectedId = device.id },
                                label = { Text(device.name) },
                            )
                        }
                    }
                }
                // The KeyboardType.Phone option is only a keyboard hint; the digit filter below is
                // what limits the stored value.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { if (it.length <= 11) phone = it.filter(Char::isDigit) },
                    label = { Text(stringResource(R.string.family_phone)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 20) name = it },
                    label = { Text(stringResource(R.string.remark_optional)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
                Text(stringResource(R.string.permission), style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip is shown per SharePermission constant in declaration order, with
                    // CONTROL selected by default.
                    SharePermission.entries.forEach { current ->
                        FilterChip(
                            selected = permission == current,
                            onClick = { permission = current },
                            label = { Text(stringResource(current.labelRes())) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selectedDevice != null && phone.length == 11,
                onClick = {
                    onConfirm(selectedDevice ?: return@TextButton, phone, name, permission)
                },
            ) { Text(stringResource(R.string.send_invite)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
