/*
 * Runs the add-device wizard as one composable state machine. Step, type, mode, device ID, USB
 * port and scan target live in saved state, and each step composable reports back through lambdas
 * that move step on. A ProvisionViewModel scoped to the screen carries the SmartConfig and SoftAP
 * provisioning state, and its state flow picks the buttons ProvisionActions shows. While scanFor
 * is set, a full-screen QR scanner replaces the whole scaffold and writes what it reads into the
 * same state. Every path ends in ConfigureStep, which calls onAddDevice with the name, room and
 * provisioned info. USB mode sends RadarLinkMode.USB with the port; other modes send MQTT with
 * empty port fields.
 */
package com.example.air_purifier.ui.add

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.air_purifier.R
import com.example.air_purifier.data.Catalog
import com.example.air_purifier.data.DeviceNames
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.RadarLinkMode
import com.example.air_purifier.i18n.descriptionRes
import com.example.air_purifier.i18n.roomLabel
import com.example.air_purifier.i18n.titleRes
import com.example.air_purifier.net.AuraBindPayload
import com.example.air_purifier.provision.DeviceBindIdParser
import com.example.air_purifier.provision.DeviceLabelQrParser
import com.example.air_purifier.provision.EspQrParser
import com.example.air_purifier.provision.NearbyWifiAp
import com.example.air_purifier.provision.ProvisionMode
import com.example.air_purifier.provision.ProvisionState
import com.example.air_purifier.provision.WifiInfoHelper
import com.example.air_purifier.provision.WifiScanHelper
import com.example.air_purifier.ui.device.UsbPortPicker
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary
import com.example.air_purifier.usb.RadarUsbUiState

/**
 * 添加设备向导：选类型 → 选配网方式 → 配网 → 命名与房间。
 * 完成时按 HomeViewModel.addDevice 的顺序回调 [onAddDevice]
 * (type, name, room, bssid, ip, linkMode, usbKey, usbLabel, onResult)；onResult 给出的错误文案显示在最后一步。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDeviceScreen(
    onBack: () -> Unit,
    onAddDevice: (
        type: DeviceType,
        name: String,
        room: String,
        bssid: String,
        ip: String,
        linkMode: RadarLinkMode,
        usbKey: String,
        usbLabel: String,
        onResult: (String?) -> Unit,
    ) -> Unit,
    existingDeviceNames: List<String>,
    keepScreenOnDuringProvision: Boolean,
    radarUsbUiState: RadarUsbUiState,
    onScanRadarUsb: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // viewModel() ties this instance to the nearest ViewModelStoreOwner, so its provisioning state
    // outlives recomposition and configuration changes.
    val provisionViewModel: ProvisionViewModel = viewModel()
    // Collected with collectAsState, which keeps reading the flow while the screen is stopped.
    val provisionState by provisionViewModel.state.collectAsState()

    // Starts at SELECT_TYPE. Step, type, mode and the USB and ID fields are saved across activity
    // recreation.
    var step by rememberSaveable { mutableStateOf(AddStep.SELECT_TYPE) }
    var type by rememberSaveable { mutableStateOf<DeviceType?>(null) }
    var mode by rememberSaveable { mutableStateOf<ProvisionMode?>(null) }
    // Holds the ID and IP handed over by whichever step finished. It is read only by ConfigureStep
    // and the onAddDevice call, and uses plain remember, unlike the fields around it.
    var info by remember { mutableStateOf(ProvisionedInfo()) }
    var usbKey by rememberSaveable { mutableStateOf("") }
    var usbLabel by rememberSaveable { mutableStateOf("") }
    // The step whose QR code the scan screen reads, while it is open.
    var scanFor by rememberSaveable { mutableStateOf<AddStep?>(null) }
    // The device-ID field, which a scan fills, and whether its text is the scanned ID.
    var idText by rememberSaveable { mutableStateOf("") }
    var idScanned by rememberSaveable { mutableStateOf(false) }
    // Keeps what was typed in the SoftAP step while the scan screen stands in for it.
    val stepStates = rememberSaveableStateHolder()
    // Bumped on every ON_RESUME, so permission, location and Wi-Fi texts are read again after the
    // user comes back from system settings.
    var resumeTick by remember { mutableIntStateOf(0) }

    // The provisioning session ends with this screen.
    DisposableEffect(provisionViewModel) { ResetOnDispose(provisionViewModel) }

    // Keyed on the lifecycle owner, so a different owner gets a fresh observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end in a DisposableEffectResult; this one runs when the
        // key changes or the screen leaves composition.
        ProvisionObserverDisposable(lifecycleOwner, observer)
    }

    // The screen stays on only during the provisioning step, and only when the setting asks for it.
    DisposableEffect(keepScreenOnDuringProvision, step) {
        // Null when the context is not an Activity, and then no window flag is touched.
        val window = (context as? Activity)?.window
        if (keepScreenOnDuringProvision && step == AddStep.PROVISION) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The flag is added when the step becomes PROVISION. The returned result runs when the
            // step or the setting changes, because both are effect keys.
            ClearWindowFlagsOnDispose(window)
        } else {
            // Any other step, or the setting turned off, has nothing to undo.
            EmptyDisposable()
        }
    }

    // Moves back one step per call. Leaving PROVISION also cancels the current mode's run, and
    // backing out of SELECT_TYPE leaves the screen through onBack.
    fun goBack() {
        when (step) {
            AddStep.SELECT_TYPE -> onBack()
            AddStep.SELECT_MODE -> step = AddStep.SELECT_TYPE
            AddStep.PROVISION -> {
                // mode is null only if no mode was chosen. cancel receives the mode being left.
                mode?.let { provisionViewModel.cancel(it) }
                step = AddStep.SELECT_MODE
            }
            // Back from naming keeps mode and the view model's state, so the provisioning step
            // shows the same result again.
            AddStep.CONFIGURE -> step = AddStep.PROVISION
        }
    }

    // info is written before step in the same event, so ConfigureStep never composes with an older
    // info than the one just handed over.
    fun toConfigure(provisioned: ProvisionedInfo) {
        info = provisioned
        step = AddStep.CONFIGURE
    }

    // Disabled on the first step, so system back goes to the next handler up. On later steps it
    // walks back one step, like the toolbar arrow.
    BackHandler(enabled = step != AddStep.SELECT_TYPE) { goBack() }

    // The product step takes a device label (its type and mode pick the product and the setup
    // method, its ID fills the ID field), SoftAP an Espressif provisioning QR (the hotspot and its
    // password), the device-ID step a label or a bind ID.
    if (scanFor != null) {
        // Branch order matters. A product scan is checked first, then the SoftAP QR by mode, and
        // any other target falls to the device-ID parser.
        when {
            // Each onScanned returns whether the text was accepted. On false scanFor stays set, so
            // the scanner stays open.
            scanFor == AddStep.SELECT_TYPE -> QrScanScreen(
                title = stringResource(R.string.scan_product_qr),
                onBack = { scanFor = null },
                onScanned = { text ->
                    val label = DeviceLabelQrParser.parse(text)
                    if (label != null) {
                        // Reset before jumping straight to PROVISION, as ModeStep does, so no
                        // earlier run's state shows for the mode the label picks.
                        provisionViewModel.reset()
                        type = label.type
                        // The label chooses the mode, so ModeStep is skipped. Its ID is also put
                        // in idText, so the online step opens prefilled.
                        mode = label.provisionMode()
                        idText = label.deviceId
                        idScanned = true
                        step = AddStep.PROVISION
                        scanFor = null
                    }
                    label != null
                },
                modifier = modifier,
                alignHint = stringResource(R.string.scan_product_qr_align),
                example = stringResource(R.string.scan_product_qr_example),
                invalidText = stringResource(R.string.scan_product_qr_invalid),
            )
            // Reached when the scan was opened from PROVISION in SoftAP mode. The parsed QR is
            // stored in the view model, where SoftApStep collects it.
            mode == ProvisionMode.SOFT_AP -> QrScanScreen(
                title = stringResource(R.string.scan_qr),
                onBack = { scanFor = null },
                onScanned = { text ->
                    val qr = EspQrParser.parse(text).getOrNull()
                    if (qr != null) {
                        provisionViewModel.setScannedQr(qr)
                        scanFor = null
                    }
                    qr != null
                },
                modifier = modifier,
            )
            else -> QrScanScreen(
                title = stringResource(R.string.scan_device_id),
                onBack = { scanFor = null },
                onScanned = { text ->
                    val id = bindIdFromText(text)
                    if (id != null) {
                        // Marking the text as scanned makes DeviceIdStep show its scanned hint
                        // until the next edit.
                        idText = id
                        idScanned = true
                        scanFor = null
                    }
                    id != null
                },
                modifier = modifier,
                invalidText = stringResource(R.string.online_add_scan_invalid),
            )
        }
        // Returning here takes the scaffold and every step out of composition while scanning.
        // Their plain remember state, such as SoftAP's scanned network list, starts over when the
        // scanner closes.
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.add_device)) },
                navigationIcon = {
                    IconButton(onClick = { goBack() }, content = AddDeviceScreenSlots.backIcon)
                },
            )
        },
    ) { padding ->
        val selectedType = type
        // Local copies allow smart casts, because type and mode are delegated state and cannot be
        // smart-cast from nullable.
        val selectedMode = mode
        // The null checks send a missing type or mode back to its picking step whatever step says.
        // For example, step PROVISION with mode null shows ModeStep.
        when {
            step == AddStep.SELECT_TYPE || selectedType == null -> TypeStep(
                onSelect = { picked ->
                    type = picked
                    mode = null
                    step = AddStep.SELECT_MODE
                },
                onScan = { scanFor = AddStep.SELECT_TYPE },
                modifier = Modifier.padding(padding),
            )
            // Choosing a mode resets the provisioning view model before entering PROVISION, so a
            // previous mode's Success or Error is not shown.
            step == AddStep.SELECT_MODE || selectedMode == null -> ModeStep(
                type = selectedType,
                onSelect = { picked ->
                    provisionViewModel.reset()
                    mode = picked
                    step = AddStep.PROVISION
                },
                modifier = Modifier.padding(padding),
            )
            step == AddStep.PROVISION -> StepColumn(Modifier.padding(padding)) {
                StepTitle(stringResource(selectedMode.titleRes()), stringResource(selectedMode.descriptionRes()))
                when (selectedMode) {
                    // Online add provisions nothing. The validated ID goes on as bssid, and ip
                    // keeps ProvisionedInfo's default.
                    ProvisionMode.ONLINE -> DeviceIdStep(
                        idText = idText,
                        scanned = idScanned,
                        onIdTextChange = {
                            idText = it
                            idScanned = false
                        },
                        onScan = { scanFor = AddStep.PROVISION },
                        onNext = { id -> toConfigure(ProvisionedInfo(bssid = id)) },
                    )
                    ProvisionMode.USB -> {
                        // Each resume rescans, so a cable plugged in while the app was away shows up.
                        DisposableEffect(lifecycleOwner) {
                            // Composed only in the USB branch, so this observer exists only while
                            // the USB step shows.
                            val observer = LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_RESUME) onScanRadarUsb()
                            }
                            lifecycleOwner.lifecycle.addObserver(observer)
                            UsbObserverDisposable(lifecycleOwner, observer)
                        }
                        // Picking a port stores its key and label. The key enables Next below, and
                        // both reach onAddDevice only in USB mode.
                        UsbPortPicker(
                            selectedKey = usbKey,
                            selectedLabel = usbLabel,
                            usbState = radarUsbUiState,
                            onScanUsb = onScanRadarUsb,
                            onSelectUsb = { port ->
                                usbKey = port.key
                                usbLabel = port.label
                            },
                        )
                        // Next is enabled once a port key is set. The port travels in usbKey and
                        // usbLabel, not in info.
                        Button(
                            onClick = { toConfigure(ProvisionedInfo()) },
                            enabled = usbKey.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            content = AddDeviceScreenSlots.nextConfigureNameText,
                        )
                    }
                    // SmartConfig receives the view model's state as it is, while SoftAP below may
                    // show it as Running while joining a hotspot.
                    ProvisionMode.SMART_CONFIG -> SmartConfigStep(
                        model = provisionViewModel,
                        state = provisionState,
                        resumeTick = resumeTick,
                        onNext = ::toConfigure,
                    )
                    ProvisionMode.SOFT_AP -> stepStates.SaveableStateProvider(selectedMode) {
                        SoftApStep(
                            model = provisionViewModel,
                            state = provisionState,
                            type = selectedType,
                            resumeTick = resumeTick,
                            onScanQr = { scanFor = AddStep.PROVISION },
                            onNext = ::toConfigure,
                        )
                    }
                }
            }
            else -> ConfigureStep(
                type = selectedType,
                mode = selectedMode,
                info = info,
                usbLabel = usbLabel,
                existingDeviceNames = existingDeviceNames,
                onDone = { name, room, onResult ->
                    val usb = selectedMode == ProvisionMode.USB
                    onAddDevice(
                        selectedType,
                        name,
                        room,
                        info.bssid,
                        info.ip,
                        if (usb) RadarLinkMode.USB else RadarLinkMode.MQTT,
                        if (usb) usbKey else "",
                        if (usb) usbLabel else "",
                        onResult,
                    )
                },
                onAdded = onBack,
                modifier = Modifier.padding(padding),
            )
        }
    }
}

/**
 * Scrolling column with 12 dp gaps that every step except TypeStep uses. content is a plain
 * composable lambda, not ColumnScope, so children cannot use weight or align.
 */
@Composable
private fun StepColumn(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

/**
 * Title in semibold titleLarge, with an optional small hint below it; a null hint draws nothing.
 */
@Composable
private fun StepTitle(title: String, hint: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        hint?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = InkSecondary) }
    }
}

/** Step 1: every addable product type, one ProductTypeCard each, or a scan of the product QR. */
@Composable
private fun TypeStep(onSelect: (DeviceType) -> Unit, onScan: () -> Unit, modifier: Modifier = Modifier) {
    // Computed once per TypeStep composition, and types not marked addable never appear.
    val types = remember { DeviceType.entries.filter { it.isAddable } }
    val typeItem = remember(types, onSelect) { TypeListItem(types, onSelect) }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { StepTitle(stringResource(R.string.select_product), stringResource(R.string.select_product_hint)) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedButton(onClick = onScan, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.scan_product_qr)) }
                Text(stringResource(R.string.scan_product_qr_hint), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
            }
        }
        // One row per addable type, after the two fixed items for the title and the scan button.
        items(
            count = types.size,
            key = ItemKeyFunction(DeviceType::name, types),
            contentType = ItemContentTypeFunction(NullContentType, types),
        ) { index ->
            with(typeItem) { Content(index) }
        }
    }
}

/** Step 2: the setup methods the type allows; USB is offered only to radars. */
@Composable
private fun ModeStep(type: DeviceType, onSelect: (ProvisionMode) -> Unit, modifier: Modifier = Modifier) {
    // USB passes only for radar types; every other mode is offered for all types.
    val modes = remember(type) { ProvisionMode.entries.filter { it != ProvisionMode.USB || type.isRadar } }
    StepColumn(modifier) {
        StepTitle(stringResource(R.string.select_provision))
        modes.forEach { mode ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onSelect(mode) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    stringResource(mode.titleRes()),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(mode.descriptionRes()),
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                )
            }
        }
    }
}

/**
 * A label QR (DeviceLabelQrParser) gives its deviceId; any other text (JSON, data= URL, query or a
 * plain ID) goes through DeviceBindIdParser.parseQr. Null when neither finds an ID.
 */
private fun bindIdFromText(raw: String): String? =
    DeviceLabelQrParser.parse(raw)?.deviceId ?: DeviceBindIdParser.parseQr(raw)

/** Online add: the device ID is typed, pasted from the label QR text or scanned ([scanned]). */
@Composable
private fun DeviceIdStep(
    idText: String,
    scanned: Boolean,
    onIdTextChange: (String) -> Unit,
    onScan: () -> Unit,
    onNext: (String) -> Unit,
) {
    // Local error text, cleared on every edit. It is not saved, so it is gone when the step leaves
    // composition.
    var error by remember { mutableStateOf<String?>(null) }
    // Read here because stringResource can only be called during composition, not inside onClick.
    val requiredText = stringResource(R.string.device_bind_id_required)
    Text(stringResource(R.string.online_add_hint), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
    OutlinedTextField(
        value = idText,
        onValueChange = {
            onIdTextChange(it)
            error = null
        },
        label = { Text(stringResource(R.string.device_bind_id)) },
        placeholder = AddDeviceScreenSlots.deviceBindIdHintText,
        trailingIcon = { IconButton(onClick = onScan, content = AddDeviceScreenSlots.scanDeviceIdIcon) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { message -> { Text(message) } },
        modifier = Modifier.fillMaxWidth(),
    )
    if (scanned) {
        Text(stringResource(R.string.scanned_device_hint), style = MaterialTheme.typography.bodySmall, color = BrandTeal)
    }
    Button(
        onClick = {
            val raw = idText.trim()
            val id = if (raw.isEmpty()) null else bindIdFromText(raw)
            when {
                // Checks run in order: empty after trimming, then unreadable. Input of only spaces
                // shows the required text, while text neither parser can read shows the invalid-ID
                // text.
                raw.isEmpty() -> error = requiredText
                // Same text the cloud's INVALID_DEVICE_ID maps to (AuraProblem.mapBindMessage).
                id == null -> error = AuraBindPayload.mapMessage("invalid_deviceId")
                else -> onNext(id)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = AddDeviceScreenSlots.nextConfigureNameText,
    )
}

/** Location permission and service, which reading the Wi-Fi name and scanning need. */
@Composable
private fun LocationBlock(resumeTick: Int) {
    val context = LocalContext.current
    // Set once the permission dialog has returned; only then is the app-settings link offered.
    var asked by remember { mutableStateOf(false) }
    // Re-read from the system on each resume, and also set by the launcher callback between
    // resumes.
    var granted by remember(resumeTick) { mutableStateOf(WifiInfoHelper.hasLocationPermission(context)) }
    val locationOn = remember(resumeTick) { WifiInfoHelper.isLocationEnabled(context) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        asked = true
        // Either fine or coarse location counts as granted, so granting approximate location alone
        // sets this true.
        granted = result.values.any { it }
    }
    // Nothing is drawn when both the permission and the location service are present.
    if (granted && locationOn) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BrandTeal.copy(alpha = 0.08f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AddDeviceScreenSlots.locationIcon()
            AddDeviceScreenSlots.needLocationText()
        }
        // Without permission the block asks for it. With permission but location turned off, it
        // links to the location settings instead.
        if (!granted) {
            Button(
                onClick = {
                    launcher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                },
                content = AddDeviceScreenSlots.authorizeNowButtonContent,
            )
            // After a refusal the system may no longer show the dialog, so app settings are offered.
            if (asked) {
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                        )
                    },
                    content = AddDeviceScreenSlots.openAppSettingsText,
                )
            }
        } else {
            TextButton(
                onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                content = AddDeviceScreenSlots.openLocationText,
            )
        }
    }
}

/** Current Wi-Fi as the model diagnoses it, the 5 GHz note, and a refresh button. */
@Composable
private fun WifiHintRow(model: ProvisionViewModel, resumeTick: Int) {
    val context = LocalContext.current
    var refresh by remember { mutableIntStateOf(0) }
    // Recomputed on each resume and each refresh click. refresh is a counter used only as a
    // remember key.
    val hint = remember(resumeTick, refresh) { model.refreshWifiHint() }
    // A null note draws nothing.
    val note = remember(resumeTick, refresh) { WifiInfoHelper.provisionNoteText(context) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(hint, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { refresh++ }, content = AddDeviceScreenSlots.refreshText)
    }
    note?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Masked single-line password input. Callers pass enabled = false while a run is in progress, so
 * the password cannot change under it.
 */
@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, enabled: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = AddDeviceScreenSlots.wifiPasswordText,
        singleLine = true,
        enabled = enabled,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Start / cancel / retry / next for one provisioning run, following [state]. Skipping goes on to
 * naming with nothing provisioned.
 */
@Composable
private fun ProvisionActions(
    state: ProvisionState,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onNext: (ProvisionedInfo) -> Unit,
) {
    when (state) {
        ProvisionState.Idle -> {
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth(), content = AddDeviceScreenSlots.startProvisionText)
        }
        // Only cancel is offered while a run is in progress; the skip link below also cancels
        // first.
        ProvisionState.Running -> {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.provisioning))
            }
            OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth(), content = AddDeviceScreenSlots.cancelText)
        }
        is ProvisionState.Success -> {
            Text(stringResource(R.string.provision_done), color = BrandTeal, fontWeight = FontWeight.SemiBold)
            if (state.message.isNotBlank()) {
                Text(state.message, style = MaterialTheme.typography.bodySmall, color = InkSecondary)
            }
            // The device ID from Success is handed over as bssid, and a missing IP becomes empty
            // text.
            Button(
                onClick = { onNext(ProvisionedInfo(bssid = state.deviceId, ip = state.deviceIp.orEmpty())) },
                modifier = Modifier.fillMaxWidth(),
                content = AddDeviceScreenSlots.nextAfterProvisionText,
            )
        }
        is ProvisionState.Error -> {
            Text(state.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            // Retry calls the same onStart as the first start.
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth(), content = AddDeviceScreenSlots.retryText)
        }
    }
    // Skip is shown in every state except Success. It cancels a run that is in progress, then goes
    // to naming with an empty ProvisionedInfo.
    if (state !is ProvisionState.Success) {
        TextButton(
            onClick = {
                if (state == ProvisionState.Running) onCancel()
                onNext(ProvisionedInfo())
            },
            modifier = Modifier.fillMaxWidth(),
            content = AddDeviceScreenSlots.skipProvisionText,
        )
    }
}

/** SmartConfig: the phone stays on the home Wi-Fi; only its password is entered. */
@Composable
private fun SmartConfigStep(
    model: ProvisionViewModel,
    state: ProvisionState,
    resumeTick: Int,
    onNext: (ProvisionedInfo) -> Unit,
) {
    val context = LocalContext.current
    // Built once per model instance. Its result can be null, which is why each caller adds
    // orEmpty.
    val passwordFor = remember(model) { PasswordForFunction(model) }
    val startSmartConfig = remember(model) { StartSmartConfigFunction(model) }
    // The connected Wi-Fi name, re-read after each resume; empty when none is found.
    val ssid = remember(resumeTick) { WifiInfoHelper.getConnectedWifi(context)?.ssid.orEmpty() }
    // Re-seeded whenever ssid changes. With no SSID it starts empty, otherwise with the password
    // known for that SSID, so rejoining another network in settings refills the field on return.
    var password by remember(ssid) { mutableStateOf(if (ssid.isBlank()) "" else passwordFor(ssid).orEmpty()) }

    Text(stringResource(R.string.smart_steps), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
    LocationBlock(resumeTick)
    WifiHintRow(model, resumeTick)
    Text(stringResource(R.string.smart_uses_wifi), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
    PasswordField(password, { password = it }, enabled = state != ProvisionState.Running)
    if (ssid.isBlank()) {
        Text(stringResource(R.string.wifi_password_need_connect), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
    }
    // Start sends only the typed password to startSmartConfig; the SSID is not passed from here.
    ProvisionActions(
        state = state,
        onStart = { startSmartConfig(password) },
        onCancel = { model.cancel(ProvisionMode.SMART_CONFIG) },
        onNext = onNext,
    )
}

/**
 * SoftAP: the home Wi-Fi is entered first, the phone joins the device hotspot, then the Wi-Fi is
 * sent to the device.
 */
@Composable
private fun SoftApStep(
    model: ProvisionViewModel,
    state: ProvisionState,
    type: DeviceType,
    resumeTick: Int,
    onScanQr: () -> Unit,
    onNext: (ProvisionedInfo) -> Unit,
) {
    val context = LocalContext.current
    val passwordFor = remember(model) { PasswordForFunction(model) }
    val rememberWifi = remember(model) { RememberWifiFunction(model) }
    val scannedQr by model.scannedQr.collectAsState()
    // Hotspot name prefix for this type. When it is null or blank, candidates fall back to each
    // network's isSoftAp flag.
    val prefix = WifiInfoHelper.deviceHotspotPrefix(type)
    // The QR's hotspot name; null until a QR is scanned, and again after it is cleared.
    val expectedName = scannedQr?.name

    // The suggested SSID wins. If it is blank, the model's last home Wi-Fi is used, and otherwise
    // the field is empty.
    var homeSsid by rememberSaveable {
        mutableStateOf(WifiInfoHelper.suggestHomeSsid(context).ifBlank { model.lastHomeWifi()?.ssid.orEmpty() })
    }
    // Seeded once from the initial SSID. Typing a new SSID does not refill it; only the home
    // picker sets both fields together.
    var homePassword by rememberSaveable { mutableStateOf(passwordFor(homeSsid).orEmpty()) }
    // Starts from the cached scan so the list has entries before a fresh scan reports.
    var networks by remember { mutableStateOf(WifiScanHelper.cached(context)) }
    var scanning by remember { mutableStateOf(false) }
    var showList by remember { mutableStateOf(false) }
    // Hotspot the picker should join. The picker clears it through onPendingConnectConsumed.
    var pendingConnectSsid by remember { mutableStateOf<String?>(null) }
    // True only between an AUTO_CONNECT click and the picker's connect result. A successful
    // connect then starts provisioning.
    var startAfterConnect by remember { mutableStateOf(false) }
    // True while the picker reports a connect in progress, and ProvisionActions then shows
    // Running.
    var connecting by remember { mutableStateOf(false) }
    var showSelectSsid by remember { mutableStateOf(false) }
    var showHomePicker by remember { mutableStateOf(false) }

    DisposableEffect(context) {
        // Each scan result replaces networks and ends the scanning state.
        val receiver = WifiScanHelper.registerScanListener(context) { found ->
            networks = found
            scanning = false
        }
        // The receiver goes to the effect's result, which runs when the context key changes or the
        // step leaves composition.
        ReceiverUnregisterDisposable(this, context, receiver)
    }

    fun scan() {
        showList = true
        // startScan reports whether a scan began. If it did not, scanning stays false and the
        // cached list is shown at once.
        scanning = WifiScanHelper.startScan(context)
        if (!scanning) networks = WifiScanHelper.cached(context)
    }

    fun start() {
        // Sends the home Wi-Fi, the type and the QR's hotspot name, which may be null.
        model.startSoftAp(homeSsid, homePassword, type, expectedName)
    }

    // The same hotspot filter as SoftApWifiPicker, so the count matches what the list shows.
    fun candidates(): List<NearbyWifiAp> =
        if (!prefix.isNullOrBlank()) networks.filter { it.ssid.startsWith(prefix, ignoreCase = true) }
        else networks.filter { it.isSoftAp }

    Text(stringResource(R.string.ap_steps), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
    LocationBlock(resumeTick)
    WifiHintRow(model, resumeTick)

    // The device's setup QR gives the hotspot to join and its password.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.qr_transport_hint), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // Opens the scanner with scanFor PROVISION. Because mode is SOFT_AP here, the scan branch
        // parses an Espressif QR.
        TextButton(onClick = onScanQr) { Text(stringResource(R.string.scan_qr)) }
    }
    // Shown only while a QR is held. Clear sets the model's QR to null, which also drops
    // expectedName and the hotspot password.
    scannedQr?.let { qr ->
        Text(stringResource(R.string.qr_recognized), color = BrandTeal, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(qr.summaryLines(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { model.setScannedQr(null) }, content = AddDeviceScreenSlots.clearQrText)
        }
    }

    OutlinedTextField(
        value = homeSsid,
        onValueChange = { homeSsid = it },
        label = AddDeviceScreenSlots.wifiSsidHomeLabel,
        placeholder = AddDeviceScreenSlots.wifiSsidPlaceholderText,
        singleLine = true,
        trailingIcon = {
            TextButton(
                onClick = {
                    scan()
                    showHomePicker = true
                },
                content = AddDeviceScreenSlots.scanSsidText,
            )
        },
        modifier = Modifier.fillMaxWidth(),
    )
    PasswordField(homePassword, { homePassword = it }, enabled = state != ProvisionState.Running)

    // The picker makes the hotspot connection itself. This step only hands it the SSID to join and
    // hears the result through the three callbacks.
    SoftApWifiPicker(
        networks = networks,
        scanning = scanning,
        showList = showList,
        onScan = ::scan,
        ssidPrefix = prefix,
        expectedHotspotName = expectedName,
        hotspotPassword = scannedQr?.softApPassword.orEmpty(),
        pendingConnectSsid = pendingConnectSsid,
        onPendingConnectConsumed = { pendingConnectSsid = null },
        onHotspotConnected = {
            if (startAfterConnect) {
                startAfterConnect = false
                // Provisioning starts after the phone is on the hotspot, and only if this
                // connection was begun by the start button.
                start()
            }
        },
        onHotspotConnectFailed = { startAfterConnect = false },
        onConnectingChange = { connecting = it != null },
    )

    // While the picker is joining, the actions show Running, so start cannot be pressed again.
    // Cancel also clears startAfterConnect, so a late connect does not start a run.
    ProvisionActions(
        state = if (connecting) ProvisionState.Running else state,
        onStart = {
            val found = candidates()
            val onHotspot = WifiInfoHelper.isOnDeviceHotspot(context, expectedName, type)
            when (softApProvisionClickAction(found.size, onHotspot)) {
                // The action comes from the candidate count and whether the phone is already on
                // the device hotspot. START_NOW provisions at once.
                SoftApProvisionClickAction.START_NOW -> start()
                SoftApProvisionClickAction.AUTO_CONNECT -> {
                    startAfterConnect = true
                    // The scanned QR names the hotspot to join; without one, the only hotspot found.
                    pendingConnectSsid = expectedName ?: found.single().ssid
                }
                // Opens the list and a dialog asking the user to pick the hotspot. Nothing starts
                // until a later press.
                SoftApProvisionClickAction.SELECT_SSID -> {
                    showList = true
                    showSelectSsid = true
                }
            }
        },
        onCancel = {
            startAfterConnect = false
            model.cancel(ProvisionMode.SOFT_AP)
        },
        onNext = onNext,
    )

    if (showSelectSsid) {
        AlertDialog(
            onDismissRequest = { showSelectSsid = false },
            title = AddDeviceScreenSlots.apSelectSsidTitleText,
            text = AddDeviceScreenSlots.apSelectSsidMessageText,
            confirmButton = {
                TextButton(onClick = { showSelectSsid = false }, content = AddDeviceScreenSlots.gotItText)
            },
        )
    }

    // The chosen SSID and password replace the fields, and a non-blank SSID is also stored with
    // its password through rememberWifi.
    if (showHomePicker) {
        HomeWifiDialog(
            networks = networks.filter { !it.isSoftAp },
            initialSsid = homeSsid,
            passwordFor = passwordFor,
            onDismiss = { showHomePicker = false },
            onConfirm = { ssid, password ->
                showHomePicker = false
                homeSsid = ssid
                homePassword = password
                if (ssid.isNotBlank()) rememberWifi(ssid, password)
            },
        )
    }
}

/** Picks the home Wi-Fi from the scan, or takes a typed name, together with its password. */
@Composable
private fun HomeWifiDialog(
    networks: List<NearbyWifiAp>,
    initialSsid: String,
    passwordFor: (String) -> String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Starts in manual mode when the current SSID is not among the scanned networks, for example a
    // typed name the scan did not see.
    var manual by remember { mutableStateOf(networks.none { it.ssid == initialSsid }) }
    var ssid by remember { mutableStateOf(initialSsid) }
    var password by remember { mutableStateOf(passwordFor(initialSsid).orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = AddDeviceScreenSlots.chooseHomeWifiText,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(stringResource(R.string.home_wifi_pick_hint), style = MaterialTheme.typography.bodySmall, color = InkSecondary)
                networks.forEach { ap ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Picking a network leaves manual mode and reloads the password
                                // known for it, replacing whatever was typed.
                                manual = false
                                ssid = ap.ssid
                                password = passwordFor(ap.ssid).orEmpty()
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row handles the click and the radio only
                        // shows the selection.
                        RadioButton(selected = !manual && ssid == ap.ssid, onClick = null)
                        Text(
                            ap.ssid + " · " + stringResource(if (ap.is5G) R.string.wifi_is_5g else R.string.wifi_is_24g),
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { manual = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = manual, onClick = null)
                    Row(Modifier.padding(start = 8.dp)) { AddDeviceScreenSlots.homeWifiManualText() }
                }
                if (manual) {
                    OutlinedTextField(
                        value = ssid,
                        onValueChange = { ssid = it },
                        label = AddDeviceScreenSlots.wifiSsidHomeItem,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // One password field serves both picked and manual SSIDs. Confirm trims the SSID
                // but passes the password unchanged.
                PasswordField(password, { password = it })
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(ssid.trim(), password) }, content = AddDeviceScreenSlots.confirmText)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = AddDeviceScreenSlots.cancelButtonText)
        },
    )
}

/**
 * Last step: name and room. The name starts as the unique default for the room and type; the
 * error the add callback reports stays on this step.
 */
@Composable
private fun ConfigureStep(
    type: DeviceType,
    mode: ProvisionMode,
    info: ProvisionedInfo,
    usbLabel: String,
    existingDeviceNames: List<String>,
    onDone: (name: String, room: String, onResult: (String?) -> Unit) -> Unit,
    onAdded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at the first catalog room. The default name below is built for that same room and is
    // not rebuilt when the room changes.
    var room by rememberSaveable { mutableStateOf(Catalog.rooms.first()) }
    var name by rememberSaveable {
        mutableStateOf(DeviceNames.unique(DeviceNames.defaultBase(Catalog.rooms.first(), type), existingDeviceNames))
    }
    var error by remember { mutableStateOf<String?>(null) }
    // Disables Done while the add callback is pending, and turns false again whatever the result.
    var submitting by remember { mutableStateOf(false) }
    val nameRequired = stringResource(R.string.device_name_required)

    StepColumn(modifier) {
        StepTitle(stringResource(type.titleRes()))
        // USB shows the chosen port label. Other modes show the handed-over ID, or the skipped
        // text when it is blank.
        val summary = when {
            mode == ProvisionMode.USB -> stringResource(R.string.usb_current, usbLabel)
            info.bssid.isNotBlank() -> stringResource(R.string.device_bind_id) + ": " + info.bssid
            else -> stringResource(R.string.provision_skipped)
        }
        Text(summary, style = MaterialTheme.typography.bodySmall, color = InkSecondary)

        // The field is marked as an error whenever the name is blank, separately from the error
        // text below.
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it
                error = null
            },
            label = { Text(stringResource(R.string.device_name)) },
            singleLine = true,
            isError = name.isBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Shows roomLabel(room), but any edit stores the edited text itself as room. A chip is
        // selected only when room equals its preset exactly.
        OutlinedTextField(
            value = roomLabel(room),
            onValueChange = { room = it },
            label = { Text(stringResource(R.string.device_room)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Catalog.rooms.forEach { preset ->
                FilterChip(
                    selected = room == preset,
                    onClick = { room = preset },
                    label = { Text(roomLabel(preset)) },
                )
            }
        }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

        // A blank name stops here with the required text. Otherwise the trimmed name and room go
        // to onDone.
        Button(
            onClick = {
                if (name.isBlank()) {
                    error = nameRequired
                    return@Button
                }
                submitting = true
                onDone(name.trim(), room.trim()) { result ->
                    submitting = false
                    // A null result means the device was added and the screen closes through
                    // onAdded. Any other result is shown as the error and Done is enabled again.
                    if (result == null) onAdded() else error = result
                }
            },
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
            content = AddDeviceScreenSlots.doneText,
        )
    }
}
