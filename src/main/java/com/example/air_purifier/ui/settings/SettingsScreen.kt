/*
 * Renders a scrollable settings page from one AppSettings snapshot and holds no state of its own:
 * every chip, switch and entry row only calls its callback, so a control shows a new value only
 * after the caller passes back an updated settings. SettingsScreen lays out the page and leaves
 * the styling to private helpers. SettingsCard wraps each group in a rounded surface column, and
 * ItemTitle stacks a bold title over a muted hint. SwitchRow and EntryRow each place an ItemTitle
 * beside a Switch or beside an icon and chevron. Theme and language chips are generated from the
 * enums' entries, so a new enum constant gets a chip with no change here.
 */
package com.example.air_purifier.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.air_purifier.R
import com.example.air_purifier.data.AppLanguage
import com.example.air_purifier.data.AppSettings
import com.example.air_purifier.data.ThemeMode
import com.example.air_purifier.i18n.chipLabel
import com.example.air_purifier.i18n.labelRes
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * 设置：主题、语言、通知、配网时屏幕常亮、MQTT 自动订阅，以及语音助理和调试入口。
 *
 * 设置值由调用方从 [SettingsViewModel] 读出并传入；每次修改都经对应回调写回。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: AppSettings,
    appVersion: String,
    onBack: () -> Unit,
    onThemeModeChange: (ThemeMode) -> Unit,
    onAppLanguageChange: (AppLanguage) -> Unit,
    onNotificationsEnabledChange: (Boolean) -> Unit,
    onKeepScreenOnDuringProvisionChange: (Boolean) -> Unit,
    onMqttAutoSubscribeChange: (Boolean) -> Unit,
    onOpenVoice: () -> Unit,
    onOpenDebug: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // chipLabel takes a Context rather than returning a resource id, so the composition's context
    // is read once here and passed to every language chip.
    val context = LocalContext.current
    // The top bar and the page share the background colour, so the bar does not stand out. Below,
    // the Scaffold padding is applied before verticalScroll, so content scrolls beneath the bar
    // and is never drawn under it. The 16.dp horizontal padding comes after the scroll and insets
    // the cards within the scrolling area.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The arrow has no visible label, so this description is what a screen
                        // reader announces for the back button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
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
            // Every child of this Column, section titles and cards alike, is separated by the
            // 12.dp spacedBy gap.
            SectionTitle(stringResource(R.string.appearance))
            SettingsCard {
                ItemTitle(stringResource(R.string.theme), stringResource(R.string.theme_hint))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when its mode equals settings.themeMode, so exactly one
                    // chip is selected while themeMode is one of the entries. Tapping the already
                    // selected chip still calls onThemeModeChange with the same mode.
                    ThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = settings.themeMode == mode,
                            onClick = { onThemeModeChange(mode) },
                            label = { Text(stringResource(mode.labelRes())) },
                        )
                    }
                }
                // This spacer is itself a column child, so it adds to the card's 10.dp spacing: 10
                // + 4 + 10 gives 24.dp between the theme chips and the language title, against
                // 10.dp inside each block.
                Spacer(Modifier.height(4.dp))
                ItemTitle(stringResource(R.string.language), stringResource(R.string.language_hint))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Unlike the theme chips, which look up a string id through labelRes, language
                    // labels come from chipLabel(context).
                    AppLanguage.entries.forEach { language ->
                        FilterChip(
                            selected = settings.appLanguage == language,
                            onClick = { onAppLanguageChange(language) },
                            label = { Text(language.chipLabel(context)) },
                        )
                    }
                }
            }

            // Each Switch is controlled: checked is read from settings, so a flip stays visible
            // only if the callback leads to a new settings with the flag changed.
            SettingsCard {
                SwitchRow(
                    title = stringResource(R.string.in_app_notify),
                    hint = stringResource(R.string.in_app_notify_hint),
                    checked = settings.notificationsEnabled,
                    onCheckedChange = onNotificationsEnabledChange,
                )
                SwitchRow(
                    title = stringResource(R.string.keep_screen_on),
                    hint = stringResource(R.string.keep_screen_on_hint),
                    checked = settings.keepScreenOnDuringProvision,
                    onCheckedChange = onKeepScreenOnDuringProvisionChange,
                )
                SwitchRow(
                    title = stringResource(R.string.mqtt_auto_subscribe),
                    hint = stringResource(R.string.mqtt_auto_subscribe_hint),
                    checked = settings.mqttAutoSubscribe,
                    onCheckedChange = onMqttAutoSubscribeChange,
                )
            }

            // These rows change no setting; they only call onOpenVoice or onOpenDebug.
            SettingsCard {
                EntryRow(Icons.Outlined.Mic, stringResource(R.string.voice_title), stringResource(R.string.voice_control_cta), onOpenVoice)
                EntryRow(Icons.Outlined.BugReport, stringResource(R.string.debug_info), stringResource(R.string.debug_connect_hint), onOpenDebug)
            }

            SectionTitle(stringResource(R.string.about))
            SettingsCard {
                // version_line is a format string, and appVersion fills its argument.
                Text(stringResource(R.string.version_line, appVersion), color = InkSecondary)
            }
            // Together with the 12.dp column gap, this leaves 36.dp of scrollable space below the
            // About card.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The 8.dp top padding adds to the column's 12.dp gap, so a section title sits 20.dp below the
 * card above it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = InkSecondary,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Modifier order matters here. clip comes before background, so the surface colour is drawn with
 * rounded corners, and padding comes after it, so the 14.dp inset is filled with that colour.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content()
    }
}

/**
 * SwitchRow and EntryRow both use this block, and the language and theme blocks use it too.
 */
@Composable
private fun ItemTitle(title: String, hint: String) {
    Column {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(hint, color = InkSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SwitchRow(title: String, hint: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            ItemTitle(title, hint)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The whole row is the click target. It is clipped before clickable, so the press ripple follows
 * the 12.dp rounded corners.
 */
@Composable
private fun EntryRow(icon: ImageVector, title: String, hint: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass a null contentDescription, so accessibility services read only the title
        // and hint text for the row.
        Icon(icon, contentDescription = null, tint = BrandTeal)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            ItemTitle(title, hint)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = InkSecondary)
    }
}
