/*
 * Draws the sign-in page and sends every action to AccountViewModel, whose message, notice, dev
 * code hint, OTP cooldown and social-busy flows are collected as state and decide what is shown.
 * The phone number and code are local state. The send button passes the phone number to
 * requestOtp. The login button passes both fields and onLoginSuccess to verifyOtp. The WeChat and
 * Google buttons pass the hosting Activity with the same callback. A pair of chips writes the
 * connection mode through AuraEndpoints and keeps a local copy for the selection. On entry the
 * page clears any message left in the view model, and its cancel button only calls onSkip.
 */
package com.example.air_purifier.ui.account

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.air_purifier.R
import com.example.air_purifier.net.AuraEndpoints
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * 登录页：手机号 + 验证码登录（新号码自动注册），另可走微信 / Google 授权。
 *
 * 已登录时（[isSignedIn]）用作重新验证；[showExpiredHint] 时提示需重新验证后继续。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    viewModel: AccountViewModel,
    onLoginSuccess: () -> Unit,
    onSkip: () -> Unit,
    showExpiredHint: Boolean,
    isSignedIn: Boolean,
    modifier: Modifier = Modifier,
) {
    // Collected with the lifecycle, so each flow is read only while the page is at least STARTED.
    // A message is drawn in the error colour and a notice in secondary ink further down.
    val message by viewModel.message.collectAsStateWithLifecycle()
    val notice by viewModel.notice.collectAsStateWithLifecycle()
    val devCodeHint by viewModel.devCodeHint.collectAsStateWithLifecycle()
    // Seconds left before another code may be requested. Zero or below enables the send button;
    // e.g. 45 disables it and puts 45 into the send_otp_wait text.
    val cooldown by viewModel.otpCooldown.collectAsStateWithLifecycle()
    val socialBusy by viewModel.socialBusy.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Null when the composition's context is not an Activity. The WeChat and Google clicks then do
    // nothing, because both calls sit inside activity?.let.
    val activity = context as? Activity
    // Read from AuraEndpoints only when first composed and then held in memory. Each chip click
    // writes the new value through setLanDebug before updating this copy, so the highlighted chip
    // matches the stored flag.
    var lan by remember { mutableStateOf(AuraEndpoints.isLanDebug(context)) }
    // Both fields start empty and use remember rather than rememberSaveable, so a recreated
    // activity starts them empty again.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    // A message left by another page (e.g. "Profile saved") is not shown here.
    LaunchedEffect(Unit) { viewModel.clearMessage() }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(if (isSignedIn) R.string.reauth_title else R.string.login_register))
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (showExpiredHint) {
                Text(
                    text = stringResource(R.string.reauth_hint),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                text = stringResource(R.string.account_intro_otp),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text(stringResource(R.string.phone)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // NumberPassword asks for a numeric keypad; the typed code is not masked because
                // no visual transformation is set.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text(stringResource(R.string.otp_code)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.weight(1f),
                )
                // Disabled while the cooldown runs; the button shows the seconds left.
                OutlinedButton(
                    onClick = { viewModel.requestOtp(phone) },
                    enabled = cooldown <= 0,
                ) {
                    Text(
                        if (cooldown > 0) {
                            stringResource(R.string.send_otp_wait, cooldown)
                        } else {
                            stringResource(R.string.send_otp)
                        },
                    )
                }
            }
            // Present only while the view model holds a code to show. Fill in copies it into the
            // code field but does not log in; the user still presses the login button.
            devCodeHint?.let { devCode ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${stringResource(R.string.otp_code)}: $devCode",
                        color = InkSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { code = devCode }) { Text(stringResource(R.string.fill_in)) }
                }
            }
            // A notice is informational and drawn in secondary ink, while a message below it is
            // drawn as an error.
            notice?.let {
                Text(it, color = InkSecondary, style = MaterialTheme.typography.bodySmall)
            }
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // verifyOtp gets the fields exactly as typed, blank included, and the success callback
            // is handed on with them, so any checking of the input happens in the view model.
            Button(
                onClick = { viewModel.verifyOtp(phone, code, onLoginSuccess) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.login))
            }

            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.auth_or),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // While a social login runs, this line appears and both social buttons below are
            // disabled by the same flag.
            if (socialBusy) {
                Text(
                    text = stringResource(R.string.social_authorizing),
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            // A click with no Activity is dropped silently, and the button still looks enabled.
            OutlinedButton(
                onClick = { activity?.let { viewModel.loginWithWeChat(it, onLoginSuccess) } },
                enabled = !socialBusy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.wechat_login))
            }
            OutlinedButton(
                onClick = { activity?.let { viewModel.loginWithGoogle(it, onLoginSuccess) } },
                enabled = !socialBusy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.google_login))
            }
            // Connection mode, cloud or LAN debugging: AuraEndpoints picks the API base by it.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.auth_debug_mode), color = InkSecondary, style = MaterialTheme.typography.bodySmall)
                // Two chips, false for cloud and true for LAN. Exactly one is selected, because
                // lan is compared with each chip's mode.
                listOf(false to R.string.auth_debug_mode_cloud, true to R.string.auth_debug_mode_lan).forEach { (mode, label) ->
                    FilterChip(
                        selected = lan == mode,
                        onClick = { AuraEndpoints.setLanDebug(context, mode); lan = mode },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            // Cancel only calls onSkip and leaves the view model and the typed fields as they are.
            TextButton(
                onClick = onSkip,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(stringResource(R.string.cancel))
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
