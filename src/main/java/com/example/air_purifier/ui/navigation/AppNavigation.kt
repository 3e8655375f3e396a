/*
 * Builds the whole app's UI tree. SmartHomeApp gets activity-scoped view models and derives
 * sign-in, offline and role states from their flows. It wraps a NavHost in a
 * NavigationSuiteScaffold whose tab bar appears only on tab routes, then draws overlays on top:
 * the activation dialog, the draggable voice button with its chat sheet, and an optional
 * command-error dialog. mainContent remembers one graph-builder lambda, which registerDestinations
 * fills with one route per screen; each route wrapper reads the flows its screen needs and hands
 * them over with navigation callbacks. A device release that needs a fresh sign-in goes from
 * HomeViewModel's releaseNeedReauth into app.pendingActions, on to the "auth" route, and back to
 * HomeViewModel once login succeeds. The many small helpers below each forward a single call to a
 * view model or to the NavHostController.
 */
package com.example.air_purifier.ui.navigation

import android.content.Context
import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.navigation.compose.dialog
import com.example.air_purifier.R
import com.example.air_purifier.mqtt.MqttConnectionState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.RadarLinkMode
import com.example.air_purifier.data.UsbPortInfo
import com.example.air_purifier.ui.add.AddDeviceScreen
import com.example.air_purifier.ui.device.DeviceDetailScreen
import com.example.air_purifier.ui.device.TelemetryHistoryScreen
import com.example.air_purifier.ui.help.HelpFeedbackScreen
import com.example.air_purifier.ui.settings.SettingsScreen
import androidx.navigation.NavOptionsBuilder
import com.example.air_purifier.ui.account.AuthScreen
import com.example.air_purifier.ui.account.EditProfileScreen
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.air_purifier.data.AppLanguage
import com.example.air_purifier.data.AppSettings
import com.example.air_purifier.usb.RadarUsbUiState
import com.example.air_purifier.data.Scene
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.UserAccount
import com.example.air_purifier.debug.DebugFlags
import com.example.air_purifier.ui.debug.DebugScreen
import com.example.air_purifier.ui.debug.DebugUnlockDialog
import com.example.air_purifier.ui.home.HomeScreen
import com.example.air_purifier.ui.manage.DeviceManageScreen
import com.example.air_purifier.ui.profile.ProfileScreen
import com.example.air_purifier.ui.scene.SceneScreen
import com.example.air_purifier.ui.share.DeviceShareScreen
import com.example.air_purifier.ui.voice.VoiceScreen
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.air_purifier.ui.voice.VoiceChatSheet
import com.example.air_purifier.ui.voice.VoiceCircleButton
import com.example.air_purifier.ui.voice.VoiceFabPosition
import com.example.air_purifier.ui.voice.VoiceViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.ui.HomeViewModel
import com.example.air_purifier.ui.account.AccountViewModel
import com.example.air_purifier.ui.help.HelpViewModel
import com.example.air_purifier.ui.settings.SettingsViewModel
import com.example.air_purifier.ui.share.ShareViewModel

// Adds one navigation item per main tab while the main chrome is shown.
fun NavigationSuiteScope.mainTabItems(
    showMainChrome: Boolean,
    currentRoute: String?,
    navController: NavHostController
) {
    // When the chrome is hidden no items are added, and SmartHomeApp also switches the layout type
    // to None, so neither bar nor rail is drawn.
    if (showMainChrome) {
        // One item per MainTab entry, in declaration order; an item is selected only when the
        // current route string equals that tab's route exactly, so detail routes select no tab.
        MainTab.entries.forEach { tab ->
            item(
                selected = currentRoute == tab.route,
                onClick = {
                    navController.navigate(tab.route) {
                        // Popping up to "home" while keeping it means tab switches never pile up
                        // entries; saveState stores the state of the popped tab so restoreState
                        // can bring it back when that tab is chosen again.
                        popUpTo("home") { saveState = true }
                        // Re-tapping the tab already on top does not push a second copy of it.
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { Icon(tab.icon, contentDescription = stringResource(tab.labelRes)) },
                label = { Text(stringResource(tab.labelRes)) }
            )
        }
    }
}

/**
 * Hosts the navigation graph; the caller passes "home" as startDestination, so that route must
 * stay registered below.
 */
@Composable
fun mainContent(
    navController: NavHostController,
    startDestination: String,
    isLoggedIn: State<Boolean>,
    isParentOrAbove: State<Boolean>,
    homeViewModel: HomeViewModel,
    isOfflineMode: State<Boolean>,
    accountViewModel: AccountViewModel,
    app: AirPurifierApp,
    shareViewModel: ShareViewModel,
    settingsViewModel: SettingsViewModel,
    context: Context,
    helpViewModel: HelpViewModel,
    currentRole: State<String>,
    canManage: State<Boolean>,
    currentRoute: String?,
    detailMoreExpanded: MutableState<Boolean>
) {
    // The keys are the State holders and objects themselves, not their values, so changes in login
    // or role don't rebuild the graph; screens read the current values through the holders when
    // they compose.
    val registerAppDestinations = remember(
        isLoggedIn,
        isParentOrAbove,
        navController,
        homeViewModel,
        isOfflineMode,
        accountViewModel,
        app,
        shareViewModel,
        settingsViewModel,
        context,
        helpViewModel,
        currentRole,
        canManage
    ) {
        // Declared with a NavGraphBuilder receiver so that it fits NavHost's builder parameter as
        // it stands.
        val registration: NavGraphBuilder.() -> Unit = {
            registerDestinations(
                isLoggedIn = isLoggedIn,
                navController = navController,
                homeViewModel = homeViewModel,
                isParentOrAbove = isParentOrAbove,
                isOfflineMode = isOfflineMode,
                accountViewModel = accountViewModel,
                app = app,
                shareViewModel = shareViewModel,
                currentRoute = currentRoute,
                settingsViewModel = settingsViewModel,
                context = context,
                helpViewModel = helpViewModel,
                currentRole = currentRole,
                canManage = canManage,
                detailMoreExpanded = detailMoreExpanded
            )
        }
        registration
    }

    // NavHost runs the remembered builder to create its graph, then shows the destination on top
    // of the back stack.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        builder = registerAppDestinations
    )
}

/**
 * Each composable body runs with an AnimatedContentScope receiver and gets its NavBackStackEntry;
 * both are passed on as `this` and `entry` to the wrapper for that route.
 */
private fun NavGraphBuilder.registerDestinations(
    isLoggedIn: State<Boolean>,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    isParentOrAbove: State<Boolean>,
    isOfflineMode: State<Boolean>,
    accountViewModel: AccountViewModel,
    app: AirPurifierApp,
    shareViewModel: ShareViewModel,
    currentRoute: String?,
    settingsViewModel: SettingsViewModel,
    context: Context,
    helpViewModel: HelpViewModel,
    currentRole: State<String>,
    canManage: State<Boolean>,
    detailMoreExpanded: MutableState<Boolean>
) {
    // "home", "scene" and "profile" are plain routes with no arguments, and the tab items navigate
    // to them by the same strings.
    composable("home") { entry ->
        homeScreen(isLoggedIn, navController, homeViewModel, isParentOrAbove, this, entry)
    }
    composable("scene") { entry ->
        sceneScreen(homeViewModel, isParentOrAbove, isOfflineMode, this, entry)
    }
    composable("profile") { entry ->
        profileScreen(navController, accountViewModel, isParentOrAbove, isLoggedIn, this, entry)
    }
    composable("auth") { entry ->
        authScreen(app, accountViewModel, navController, homeViewModel, isLoggedIn, this, entry)
    }
    composable("edit_profile") { entry ->
        editProfileScreen(accountViewModel, navController, this, entry)
    }
    composable("device_manage") { entry ->
        deviceManageScreen(navController, homeViewModel, isParentOrAbove, this, entry)
    }
    composable("device_share") { entry ->
        deviceShareScreen(shareViewModel, navController, isParentOrAbove, isLoggedIn, this, entry)
    }
    composable("debug") { entry ->
        debugScreen(navController, this, entry)
    }
    composable("voice") { entry ->
        voiceScreen(app, navController, this, entry)
    }
    composable("settings") { entry ->
        settingsScreen(currentRoute, navController, settingsViewModel, context, isOfflineMode, this, entry)
    }
    composable("help") { entry ->
        helpScreen(helpViewModel, navController, this, entry)
    }
    composable("add_device") { entry ->
        addDeviceScreen(homeViewModel, navController, isParentOrAbove, isOfflineMode, currentRole, this, entry)
    }
    // A path such as "device/d1" matches this pattern and puts "d1" into the entry's arguments
    // under "deviceId" as a string, which DeviceDetailRoute reads back.
    composable(
        route = "device/{deviceId}",
        arguments = listOf(navArgument("deviceId", NavArgumentBuilder::deviceIdArgument))
    ) { entry ->
        deviceDetailScreen(homeViewModel, navController, isParentOrAbove, detailMoreExpanded, canManage, this, entry)
    }
    // Two string segments: for example, "telemetry/d1/m1" gives deviceId "d1" and metric "m1" to
    // TelemetryHistoryDestination.
    composable(
        route = "telemetry/{deviceId}/{metric}",
        arguments = telemetryHistoryArguments()
    ) { entry ->
        telemetryScreen(navController, isParentOrAbove, this, entry)
    }
    // A dialog destination is drawn in its own window over the previous entry, which stays on the
    // back stack under it, so dismissing by popping returns to that screen.
    dialog("about") {
        AboutDialog(context, onDismiss = { navigateBack(navController) })
    }
}

// Root composable: the main tabs in a navigation suite around the navigation graph, and the
// dialogs shown over every screen.
@Composable
fun SmartHomeApp(settingsViewModel: SettingsViewModel = viewModel()) {
    // A safe cast: when the application object is not an AirPurifierApp, app is null and the
    // scaffold below shows no navigation content.
    val app = LocalContext.current.applicationContext as? AirPurifierApp
    val context = LocalContext.current
    // Called outside the NavHost, viewModel() uses the activity as owner; the route wrappers pass
    // the activity on purpose so that they reach these same instances.
    val accountModel: AccountViewModel = viewModel()
    val navController = rememberNavController()
    val homeModel: HomeViewModel = viewModel()
    val shareModel: ShareViewModel = viewModel()
    val helpModel: HelpViewModel = viewModel()
    val devices by homeModel.devices.collectAsStateWithLifecycle()
    val account by accountModel.currentUser.collectAsStateWithLifecycle()
    // Re-collected on every navigation; currentRoute is the route pattern, such as
    // "device/{deviceId}", not the filled-in path.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Derived from what the app holds: signed in or not, and the role on the device shown.
    val isLoggedIn = remember { derivedStateOf { account != null } }
    // Always the exact negation of isLoggedIn, as both read the same account value.
    val isOfflineMode = remember { derivedStateOf { account == null } }
    // Reads and tracks both backStackEntry and devices through their State delegates, so the role
    // is derived again on navigation and on list updates.
    val currentRole = remember {
        derivedStateOf {
            // Null on any route without a deviceId argument, such as "home", so no device matches
            // and the role falls back to "owner".
            val id = backStackEntry?.arguments?.getString("deviceId")
            // For example, on "device/d1" where d1 has role "member" this gives "member"; a device
            // with a null role, or no matching device, gives "owner".
            devices.firstOrNull { it.id == id }?.role ?: "owner"
        }
    }
    // True for a blank role or for "owner" in any case: "Owner" and "" give true, "member" gives
    // false.
    val canManage = remember { derivedStateOf { currentRole.value.isBlank() || currentRole.value.equals("owner", ignoreCase = true) } }
    // The same State object as canManage, so both names always hold the same value.
    val isParentOrAbove = canManage
    // Kept at the root, outside any destination, so the flag stays put while the user navigates
    // away from the detail screen and back.
    val detailMoreExpanded = remember { mutableStateOf(false) }
    // The tabs show only on the tab destinations themselves.
    val showMainChrome = MainTab.entries.any { it.route == currentRoute }

    NavigationSuiteScaffold(
        navigationSuiteItems = { mainTabItems(showMainChrome, currentRoute, navController) },
        layoutType = if (showMainChrome) {
            // On tab routes the suite type comes from the window's adaptive info, so the kind of
            // navigation container follows the window size.
            NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(currentWindowAdaptiveInfo())
        } else {
            NavigationSuiteType.None
        },
    ) {
        // The whole graph depends on app, so without an AirPurifierApp nothing is navigable and
        // the overlays below are all that shows.
        if (app != null) {
            mainContent(
                navController = navController,
                startDestination = "home",
                isLoggedIn = isLoggedIn,
                isParentOrAbove = isParentOrAbove,
                homeViewModel = homeModel,
                isOfflineMode = isOfflineMode,
                accountViewModel = accountModel,
                app = app,
                shareViewModel = shareModel,
                settingsViewModel = settingsViewModel,
                context = context,
                helpViewModel = helpModel,
                currentRole = currentRole,
                canManage = canManage,
                currentRoute = currentRoute,
                detailMoreExpanded = detailMoreExpanded,
            )
        }
    }
    // A release that needs a fresh sign-in waits in pendingActions while the user verifies again.
    val releaseNeedReauth by homeModel.releaseNeedReauth.collectAsStateWithLifecycle()
    // Keyed on the pending id: each new non-null value starts the effect again, and a null value
    // returns at once.
    LaunchedEffect(releaseNeedReauth) {
        val deviceId = releaseNeedReauth ?: return@LaunchedEffect
        homeModel.consumeReleaseNeedReauth()
        // The release is recorded before navigating, so authScreen already sees hasPending() on
        // its first composition and shows the expired hint.
        app?.pendingActions?.setRelease(deviceId)
        // Pushed on top of the current screen; a later login success pops back to it.
        navController.navigate("auth")
    }
    // Placed after the scaffold, so the activation dialog is drawn above the navigation content.
    DeviceActivationDialog()
    // The voice button floats over the tabs and opens the voice sheet; dragged, it keeps its place
    // (VoiceFabPosition stores it as fractions of the room it has).
    val voiceModel: VoiceViewModel = viewModel()
    var voiceSheetOpen by remember { mutableStateOf(false) }
    val voiceConversation by voiceModel.conversation.collectAsStateWithLifecycle()
    val voiceUserSpeaking by voiceModel.userSpeaking.collectAsStateWithLifecycle()
    val voiceTtsPlaying by voiceModel.ttsPlaying.collectAsStateWithLifecycle()
    // The floating button is shown only on tab routes, the same rule that shows the tab bar.
    if (showMainChrome) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Margin in pixels; with a density of 2.75, 16dp becomes 44px.
            val edge = with(LocalDensity.current) { 16.dp.toPx() }
            // Right-hand limit for the button's x offset: for a 1080px-wide window at density
            // 2.75, 1080 - 242 - 44 = 794.
            val maxX = constraints.maxWidth - with(LocalDensity.current) { 88.dp.toPx() } - edge
            // Bottom limit for the y offset; unlike maxX, the edge margin is not subtracted here.
            val maxY = constraints.maxHeight - with(LocalDensity.current) { 180.dp.toPx() }
            // Keyed on the bounds, so a rotation or resize restores the position again from the
            // stored fractions, scaled to the new room.
            var fab by remember(maxX, maxY) { mutableStateOf(VoiceFabPosition.restore(context, maxX, maxY, edge)) }
            VoiceCircleButton(
                conversation = voiceConversation,
                userSpeaking = voiceUserSpeaking,
                ttsPlaying = voiceTtsPlaying,
                onClick = { voiceSheetOpen = true },
                modifier = Modifier
                    .offset { IntOffset(fab.x.roundToInt(), fab.y.roundToInt()) }
                    .pointerInput(maxX, maxY) {
                        // Only drag end writes to storage, as fractions of the limits: x = 397
                        // with maxX = 794 is saved as 0.5.
                        detectDragGestures(onDragEnd = { VoiceFabPosition.save(context, fab.x / maxX, fab.y / maxY) }) { change, drag ->
                            change.consume()
                            // The change is consumed so that views underneath get no drag; each
                            // axis is clamped to the range edge..max, which coerceIn accepts only
                            // while max is at least edge.
                            fab = Offset((fab.x + drag.x).coerceIn(edge, maxX), (fab.y + drag.y).coerceIn(edge, maxY))
                        }
                    },
            )
        }
    }
    // The sheet doesn't depend on showMainChrome, so once open it stays open on any route until it
    // is dismissed.
    if (voiceSheetOpen) VoiceChatSheet(voiceModel, onDismiss = { voiceSheetOpen = false })
    // A constant flag: when it is false, commandError is neither collected nor shown.
    if (DebugFlags.SHOW_COMMAND_ERROR_DIALOG) {
        val commandError by homeModel.commandError.collectAsStateWithLifecycle()
        // Dismissing asks the view model to consume the error; the dialog hides once the collected
        // message turns null or blank.
        CommandErrorDialog(commandError, onDismiss = { homeModel.consumeCommandError() })
    }
}

@Composable
private fun homeScreen(
    isLoggedIn: State<Boolean>,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    isParentOrAbove: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Inside a destination the default viewModel owner would be the back-stack entry; passing the
    // activity returns the instance SmartHomeApp shares. This cast requires LocalContext to be a
    // ComponentActivity.
    val accountModel: AccountViewModel = viewModel(LocalContext.current as ComponentActivity)
    // The devices and current user are collected here and passed down as State, which
    // homeDestination reads while it composes.
    scope.homeDestination(
        navController,
        homeViewModel,
        homeViewModel.devices.collectAsStateWithLifecycle(),
        accountModel.currentUser.collectAsStateWithLifecycle(),
        entry,
    )
}

@Composable
private fun sceneScreen(
    homeViewModel: HomeViewModel,
    isParentOrAbove: State<Boolean>,
    isOfflineMode: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The activity-scoped SettingsViewModel, the same instance as the root one, here used only for
    // its settings flow.
    val settingsModel: SettingsViewModel = viewModel(LocalContext.current as ComponentActivity)
    scope.sceneDestination(
        homeViewModel,
        homeViewModel.devices.collectAsStateWithLifecycle(),
        settingsModel.settings.collectAsStateWithLifecycle(),
        entry,
    )
}

@Composable
private fun profileScreen(
    navController: NavHostController,
    accountViewModel: AccountViewModel,
    isParentOrAbove: State<Boolean>,
    isLoggedIn: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The activity-scoped HomeViewModel, used to give profileDestination the device list it
    // counts.
    val homeModel: HomeViewModel = viewModel(LocalContext.current as ComponentActivity)
    scope.profileDestination(
        navController,
        accountViewModel,
        homeModel.devices.collectAsStateWithLifecycle(),
        accountViewModel.currentUser.collectAsStateWithLifecycle(),
        entry,
    )
}

@Composable
private fun authScreen(
    app: AirPurifierApp?,
    accountModel: AccountViewModel,
    navController: NavHostController,
    homeModel: HomeViewModel,
    isLoggedIn: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Popping up to the graph's id with inclusive removes every entry, so the following navigate
    // leaves "home" as the only entry.
    fun homeNavOptions(options: NavOptionsBuilder) {
        options.popUpTo(navController.graph.id) { inclusive = true }
        options.launchSingleTop = true
    }
    // Computed while composing: true when pendingActions holds anything, which makes AuthScreen
    // show its expired-session hint.
    val pendingRelease = app?.pendingActions?.hasPending() == true
    // The release id is taken before clear() empties pendingActions, otherwise it would be lost;
    // success pops back to the screen that opened auth, while skip resets the stack to home.
    AuthScreen(
        accountModel,
        onLoginSuccess = {
            // Retry a device release interrupted by re-authentication once signed in again.
            val releaseId = app?.pendingActions?.takeReleaseDeviceId()
            app?.pendingActions?.clear()
            if (releaseId != null) {
                // For example, when the release of "d1" was cut off by re-authentication, signing
                // in calls retryReleaseAfterReauth("d1") before the pop.
                homeModel.retryReleaseAfterReauth(releaseId)
            }
            navController.popBackStack()
        },
        onSkip = {
            // Drop any device release awaiting re-authentication and reset to home.
            app?.pendingActions?.clear()
            navController.navigate("home") { homeNavOptions(this) }
        },
        showExpiredHint = pendingRelease,
        isSignedIn = isLoggedIn.value,
    )
}

@Composable
private fun editProfileScreen(
    accountModel: AccountViewModel,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back is a plain pop, returning to whichever screen pushed "edit_profile".
    EditProfileScreen(accountModel, onBack = { navController.popBackStack() })
}

@Composable
private fun deviceManageScreen(
    navController: NavHostController,
    homeModel: HomeViewModel,
    isParentOrAbove: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Collected inside the destination, so the list updates while the screen is open.
    val deviceList by homeModel.devices.collectAsStateWithLifecycle()
    // Detail opens through Routes.deviceDetail, which is also how navigateToDeviceDetail builds
    // its route; the update, delete, release and favorite callbacks are function objects built
    // around homeModel.
    DeviceManageScreen(
        devices = deviceList,
        onBack = { navController.popBackStack() },
        onOpenDetail = { navController.navigate(Routes.deviceDetail(it)) },
        onAddDevice = { navController.navigate("add_device") },
        onUpdateDevice = UpdateDeviceInfoFunction(homeModel),
        onDeleteDevice = RemoveDeviceFunction(homeModel),
        onReleaseDevice = RemoveDeviceFunction(homeModel),
        onToggleFavorite = ToggleFavoriteFunction(homeModel),
    )
}

@Composable
private fun deviceShareScreen(
    shareViewModel: ShareViewModel,
    navController: NavHostController,
    isParentOrAbove: State<Boolean>,
    isLoggedIn: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Same ComponentActivity precondition as the other wrappers; it gives access to the
    // activity-scoped device and account models.
    val activity = LocalContext.current as ComponentActivity
    val devices by viewModel<HomeViewModel>(activity).devices.collectAsStateWithLifecycle()
    val account by viewModel<AccountViewModel>(activity).currentUser.collectAsStateWithLifecycle()
    // Only devices for which canManageDevice returns true are offered for sharing.
    val sharableDevices = devices.filter(SmartDevice::canManageDevice)
    DeviceShareScreen(
        devices = sharableDevices,
        account = account,
        viewModel = shareViewModel,
        onBack = { navController.popBackStack() },
        onLogin = { navController.navigate("auth") },
    )
}

@Composable
private fun debugScreen(navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The debug screen stays behind DebugUnlock's password; cancelling goes back.
    var unlocked by remember { mutableStateOf(false) }
    // A plain remember, so the flag is lost whenever this destination leaves composition, and each
    // visit asks for the password again.
    if (!unlocked) {
        DebugUnlockDialog(
            onDismiss = { navigateBack(navController) },
            onUnlocked = { unlocked = true }
        )
        // Returning early keeps DebugScreen out of composition until unlock succeeds.
        return
    }
    DebugScreen(
        onBack = {
            navigateBack(navController)
        }
    )
}

@Composable
private fun voiceScreen(
    app: AirPurifierApp?,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // When app or its voiceHistory is null, a new flow holding an empty list is passed, so the
    // screen shows no messages.
    VoiceScreen(
        messages = app?.voiceHistory?.messages ?: MutableStateFlow(emptyList()),
        onBack = {
            navigateBack(navController)
        }
    )
}

// The destination contents for home, scenes and profile, and the helpers that navigate from them.
@Composable
private fun AnimatedContentScope.homeDestination(
    controller: NavHostController,
    model: HomeViewModel,
    devicesState: State<List<SmartDevice>>,
    accountState: State<UserAccount?>,
    entry: NavBackStackEntry,
) {
    // Reading the State here subscribes this destination to device list updates.
    val devices = readDevices(devicesState)
    val account = readUser(accountState)

    // Re-runs whenever the signed-in user changes, refreshing the devices of the latest account.
    LaunchedEffect(account?.userId) {
        RefreshDevicesEffect(accountState).run()
    }

    // Each callback is remembered on the controller or model, so HomeScreen gets the same lambda
    // instances across recompositions.
    HomeScreen(
        devices = devices,
        onAddDevice = remember(controller) { { controller.navigateToAddDevice() } },
        onDeviceClick = remember(controller) { { id -> controller.navigateToDeviceDetail(id) } },
        onFavoriteToggle = remember(model) { { id -> model.toggleFavorite(id) } },
        onTogglePower = remember(model) { TogglePowerFunction(model) },
    )
}

@Composable
private fun AnimatedContentScope.sceneDestination(
    model: HomeViewModel,
    devicesState: State<List<SmartDevice>>,
    settingsState: State<AppSettings>,
    entry: NavBackStackEntry,
) {
    // Scenes are collected here, unlike devices and settings, which arrive as State from
    // sceneScreen.
    val scenes = readScenes(model.scenes.collectAsStateWithLifecycle())
    val devices = readDevices(devicesState)
    // Only the notifications flag is taken from the settings.
    val notificationsEnabled = readAppSettings(settingsState).notificationsEnabled

    SceneScreen(
        scenes = scenes,
        devices = devices,
        notificationsEnabled = notificationsEnabled,
        onRunScene = remember(model) { { id -> model.runScene(id) } },
        onSaveScene = remember(model) { { scene -> model.saveScene(scene) } },
        onDeleteScene = remember(model) { { id -> model.deleteScene(id) } },
    )
}

@Composable
private fun AnimatedContentScope.profileDestination(
    controller: NavHostController,
    model: AccountViewModel,
    devicesState: State<List<SmartDevice>>,
    accountState: State<UserAccount?>,
    entry: NavBackStackEntry,
) {
    val devices = readDevices(devicesState)
    // Both counts are taken from the same snapshot: 5 devices with 2 marked favorite give
    // deviceCount 5 and favoriteCount 2.
    val deviceCount = devices.size
    val favoriteCount = devices.count { it.favorite }
    val account = readUser(accountState)

    // The sign-out callback is a LogoutAction around the account model, remembered on it like the
    // navigation callbacks.
    ProfileScreen(
        deviceCount = deviceCount,
        favoriteCount = favoriteCount,
        account = account,
        onSignIn = remember(controller) { { controller.navigateToAuth() } },
        onEditProfile = remember(controller) { { controller.navigateToEditProfile() } },
        onManageDevices = remember(controller) { { controller.navigateToDeviceManage() } },
        onShareDevice = remember(controller) { { controller.navigateToDeviceShare() } },
        onSettings = remember(controller) { { controller.navigateToSettings() } },
        onDebug = remember(controller) { { navigateToDebug(controller) } },
        onHelp = remember(controller) { { controller.navigateToHelp() } },
        onAbout = remember(controller) { { navigateToAbout(controller) } },
        onSignOut = remember(model) { LogoutAction(model) },
    )
}

/**
 * Pushes the "about" dialog destination registered in registerDestinations.
 */
fun navigateToAbout(controller: NavHostController) {
    controller.navigate("about")
}

// The app's name and version.
@Composable
private fun AboutDialog(context: Context, onDismiss: () -> Unit) {
    // Read from the package manager on each composition; a null versionName becomes an empty
    // string.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    // Outside taps and the button both call onDismiss, which pops the dialog destination.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = AppNavigationSlots.gotItButtonText) },
        title = { Text(stringResource(R.string.about)) },
        text = { Text(stringResource(R.string.app_name) + "\n" + stringResource(R.string.version_line, version)) },
    )
}

/**
 * Each of these helpers does a plain push with no popUpTo or single-top option, so each call adds
 * a new entry.
 */
private fun NavHostController.navigateToAuth() {
    navigate("auth")
}

private fun NavHostController.navigateToAddDevice() {
    navigate("add_device")
}

private fun NavHostController.navigateToDeviceDetail(id: String) {
    navigate(Routes.deviceDetail(id))
}

private fun NavHostController.navigateToEditProfile() {
    navigate("edit_profile")
}

private fun NavHostController.navigateToDeviceManage() {
    navigate("device_manage")
}

private fun NavHostController.navigateToDeviceShare() {
    navigate("device_share")
}

private fun NavHostController.navigateToSettings() {
    navigate("settings")
}

private fun NavHostController.navigateToHelp() {
    navigate("help")
}

/**
 * Shared by both openers below; it only writes the flag, and whatever reads the state decides what
 * to show.
 */
private fun setDialogFlag(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

/**
 * Has the same effect as openActivationDialogFromButton, which goes through the same helper.
 */
fun openActivationDialog(state: MutableState<Boolean>) {
    setDialogFlag(state, true)
}

fun openActivationDialogFromButton(state: MutableState<Boolean>) {
    setDialogFlag(state, true)
}

/**
 * Shows only the message carried by the NeedsCustomerService state.
 */
@Composable
fun ActivationMessage(service: MqttConnectionState.NeedsCustomerService) {
    Text(service.message)
}

/**
 * Tapping sets the given flag to true; the icon is tinted with onError, the colour meant for
 * content on an error surface.
 */
@Composable
fun ActivationButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { openActivationDialogFromButton(state) } }
    ) {
        Icon(
            Icons.Default.PowerSettingsNew,
            contentDescription = "重新激活",
            tint = MaterialTheme.colorScheme.onError
        )
    }
}

// Shows nothing while there is no error message.
@Composable
private fun CommandErrorDialog(
    message: String?,
    onDismiss: () -> Unit
) {
    // Null, empty and whitespace-only messages all show nothing, so a blank error never opens the
    // dialog.
    if (message.isNullOrBlank()) return

    // The title and button text come from AppNavigationSlots; only the message body is built here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = AppNavigationSlots.debugGotItButtonText)
        },
        title = AppNavigationSlots.debugCommandFailedText,
        text = { Text(message) }
    )
}

/**
 * Each read helper returns state.value; called while composing, the read subscribes the caller to
 * later changes.
 */
private fun readDevices(state: State<List<SmartDevice>>): List<SmartDevice> {
    return state.value
}

private fun readRadarUsbState(state: State<RadarUsbUiState>): RadarUsbUiState {
    return state.value
}

private fun readFirstString(state: State<String>): String {
    return state.value
}

private fun readSecondString(state: State<String>): String {
    return state.value
}

private fun readThirdString(state: State<String>): String {
    return state.value
}

fun readUser(state: State<UserAccount?>): UserAccount? {
    return state.value
}

private fun readAppSettings(state: State<AppSettings>): AppSettings {
    return state.value
}

private fun readBackStackEntry(state: State<NavBackStackEntry>): NavBackStackEntry {
    return state.value
}

private fun readScenes(state: State<List<Scene>>): List<Scene> {
    return state.value
}

private fun readConnectionState(state: State<MqttConnectionState>): MqttConnectionState {
    return state.value
}

/**
 * Used by navigateToVoice, navigateToDebug, debugEntry and voiceEntry; registerDestinations
 * registers the same two routes with literal strings that must stay equal to these.
 */
object AppDestinations {
    const val VoiceRoute = "voice"
    const val DebugRoute = "debug"
}

// Stores the new language, then recreates the hosting activity if there is one.
fun setLanguage(
    settingsViewModel: SettingsViewModel,
    context: Context,
    language: AppLanguage
) {
    // The language is handed to the view model first; the activity is recreated only when the
    // context is an Activity, otherwise nothing more happens.
    settingsViewModel.setAppLanguage(language)
    (context as? Activity)?.recreate()
}

fun navigateToVoice(navController: NavHostController) {
    navController.navigate(AppDestinations.VoiceRoute)
}

fun navigateToDebug(navController: NavHostController) {
    navController.navigate(AppDestinations.DebugRoute)
}

/**
 * popBackStack returns false when there is nothing to pop; that result is ignored here.
 */
fun navigateBack(navController: NavHostController) {
    navController.popBackStack()
}

/**
 * Registers DebugScreen directly under the debug route, without the unlock dialog that debugScreen
 * puts in front.
 */
fun NavGraphBuilder.debugEntry(navController: NavHostController) {
    composable(AppDestinations.DebugRoute) {
        DebugScreen(
            onBack = {
                navigateBack(navController)
            }
        )
    }
}

/**
 * Builds the same content as voiceScreen, with the same fallback to an empty message list.
 */
fun NavGraphBuilder.voiceEntry(
    app: AirPurifierApp?,
    navController: NavHostController
) {
    composable(AppDestinations.VoiceRoute) {
        VoiceScreen(
            messages = app?.voiceHistory?.messages ?: MutableStateFlow(emptyList()),
            onBack = {
                navigateBack(navController)
            }
        )
    }
}

/**
 * Counterpart of showDialog; it only writes false into the given flag.
 */
private fun hideDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Модальний діалог активації девайсу. Показується, коли MQTT-сервіс емітить
 * [MqttConnectionState.NeedsCustomerService].
 *
 * Після закриття діалог не показується знову, доки стан MQTT не зміниться на нове значення
 * NeedsCustomerService.
 */
@Composable
private fun DeviceActivationDialog() {
    // Without an AirPurifierApp there is no MQTT state to watch, so no dialog is composed.
    val app = LocalContext.current.applicationContext as? AirPurifierApp ?: return
    val mqttState by app.mqtt.state.collectAsStateWithLifecycle()
    // Kept only for this composition; when the effect below resets it, an earlier dismissal no
    // longer counts.
    var dismissed by remember { mutableStateOf(false) }

    // Скидаємо dismissed=false при кожній зміні стану на NeedsCustomerService — одна зміна =
    // один показ діалогу.
    LaunchedEffect(mqttState) {
        // The effect restarts only when the key changes by equality, so a state equal to the
        // previous one does not restart it.
        if (mqttState is MqttConnectionState.NeedsCustomerService) dismissed = false
    }

    // Any other MQTT state shows nothing, and the cast gives the message for the body.
    val needs = mqttState as? MqttConnectionState.NeedsCustomerService ?: return
    if (dismissed) return

    // Both an outside tap and the button set dismissed, which hides the dialog on the next
    // composition.
    AlertDialog(
        onDismissRequest = { dismissed = true },
        confirmButton = {
            TextButton(onClick = { dismissed = true }) { Text(stringResource(R.string.got_it)) }
        },
        title = { Text(stringResource(R.string.mqtt_need_activation), style = MaterialTheme.typography.titleLarge) },
        text = { ActivationMessage(needs) },
    )
}

@Composable
private fun settingsScreen(
    currentRoute: String?,
    navController: NavHostController,
    settingsViewModel: SettingsViewModel,
    context: Context,
    isOfflineMode: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Collected while this destination is shown; the current value is passed on as a snapshot.
    val settingsState = settingsViewModel.settings.collectAsStateWithLifecycle()
    // Same lookup as AboutDialog: a null versionName becomes an empty string.
    val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    val appSettings = settingsState.value
    // A language change goes through setLanguage, which can recreate the activity; the other
    // switches are function objects around settingsViewModel, and voice and debug push their
    // routes.
    SettingsScreen(
        settings = appSettings,
        appVersion = appVersion,
        onBack = {
            navigateBack(navController)
        },
        onThemeModeChange = SetThemeModeFunction(settingsViewModel),
        onAppLanguageChange = { language ->
            setLanguage(
                settingsViewModel = settingsViewModel,
                context = context,
                language = language
            )
        },
        onNotificationsEnabledChange = SetNotificationsEnabledFunction(settingsViewModel),
        onKeepScreenOnDuringProvisionChange = SetKeepScreenOnFunction(settingsViewModel),
        onMqttAutoSubscribeChange = settingsViewModel::setMqttAutoSubscribe,
        onOpenVoice = {
            navigateToVoice(navController)
        },
        onOpenDebug = {
            navigateToDebug(navController)
        }
    )
}

@Composable
private fun helpScreen(
    helpViewModel: HelpViewModel,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back pops the help destination; the feedback work itself stays in helpViewModel.
    HelpFeedbackScreen(
        viewModel = helpViewModel,
        onBack = {
            navigateBack(navController)
        }
    )
}

@Composable
private fun addDeviceScreen(
    viewModel: HomeViewModel,
    navController: NavHostController,
    isParentOrAbove: State<Boolean>,
    isOfflineMode: State<Boolean>,
    currentRole: State<String>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Devices come from the passed model, while settings come from the activity-scoped
    // SettingsViewModel fetched on the next line.
    val devicesState = viewModel.devices.collectAsStateWithLifecycle()
    val settingsState = viewModel<SettingsViewModel>(LocalContext.current as ComponentActivity).settings.collectAsStateWithLifecycle()
    val radarUsbState = viewModel.radarUsbUi.collectAsStateWithLifecycle()
    // Passes every current device's name to the add screen, one entry per device.
    val existingDeviceNames = devicesState.value.map(SmartDevice::name)
    val keepScreenOnDuringProvision =
        settingsState.value.keepScreenOnDuringProvision
    val radarUsbUiState = radarUsbState.value
    // The add callback forwards all eight fields and the result callback unchanged through
    // addDeviceFromDialog.
    AddDeviceScreen(
        onBack = {
            navigateBack(navController)
        },
        onAddDevice = { deviceType, name, room, bssid, ip, radarLinkMode, usbKey, usbLabel, onResult ->
            addDeviceFromDialog(
                viewModel,
                deviceType,
                name,
                room,
                bssid,
                ip,
                radarLinkMode,
                usbKey,
                usbLabel,
                onResult,
            )
        },
        existingDeviceNames = existingDeviceNames,
        keepScreenOnDuringProvision = keepScreenOnDuringProvision,
        radarUsbUiState = radarUsbUiState,
        onScanRadarUsb = ScanRadarUsbAction(viewModel)
    )
}

@Composable
private fun deviceDetailScreen(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    isParentOrAbove: State<Boolean>,
    detailMoreExpanded: MutableState<Boolean>,
    canManage: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Both the device list and the command notice are collected here and read inside
    // DeviceDetailRoute.
    scope.DeviceDetailRoute(
        homeViewModel,
        navController,
        homeViewModel.devices.collectAsStateWithLifecycle(),
        detailMoreExpanded,
        homeViewModel.commandNotice.collectAsStateWithLifecycle(),
        entry,
    )
}

@Composable
private fun telemetryScreen(
    navController: NavHostController,
    isParentOrAbove: State<Boolean>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Same activity-scoped HomeViewModel as elsewhere, used only for its device list.
    val homeModel: HomeViewModel = viewModel(LocalContext.current as ComponentActivity)
    scope.TelemetryHistoryDestination(navController, homeModel.devices.collectAsStateWithLifecycle(), entry)
}

// Devices added from the add-device dialog are always created enabled.
internal fun addDeviceFromDialog(
    model: HomeViewModel,
    type: DeviceType,
    name: String,
    room: String,
    bssid: String,
    ip: String,
    radarLinkMode: RadarLinkMode,
    radarUsbKey: String,
    radarUsbLabel: String,
    onDone: (String?) -> Unit,
) {
    // The sixth argument is fixed to true, and every other value is passed in the order addDevice
    // expects.
    model.addDevice(type, name, room, bssid, ip, true, radarLinkMode, radarUsbKey, radarUsbLabel, onDone)
}

// The "deviceId" route argument is a plain string.
internal fun NavArgumentBuilder.deviceIdArgument() {
    // Matches the "deviceId" argument in telemetryHistoryArguments, so both device routes read the
    // id with getString.
    type = NavType.StringType
}

// Content of the device-detail destination.
@Composable
internal fun AnimatedContentScope.DeviceDetailRoute(
    model: HomeViewModel,
    controller: NavHostController,
    devicesState: State<List<SmartDevice>>,
    dialogState: MutableState<Boolean>,
    commandNoticeState: State<String?>,
    entry: NavBackStackEntry,
) {
    // A missing argument falls back to an empty id, which the lookup below checks like any other
    // id.
    val deviceId = entry.arguments?.getString("deviceId") ?: ""
    // Keyed on the id, so the refresh runs once per opened device and not on every recomposition.
    LaunchedEffect(deviceId) {
        model.refreshDevice(deviceId)
    }
    // Null until the list holds a device with this id; DeviceDetailScreen receives that null as it
    // is.
    val device = devicesState.value.firstOrNull { it.id == deviceId }
    // Arguments are positional, so their order must match DeviceDetailScreen's parameter list
    // exactly; adding a parameter there means inserting its lambda at the same place here.
    DeviceDetailScreen(
        device,
        { controller.popBackStack() },
        { model.togglePower(deviceId) },
        { value: Int -> setDeviceLevel(model, deviceId, value) },
        { value: Int -> setDeviceInstallMode(model, deviceId, value) },
        { value: Int -> setDeviceMetric(model, deviceId, value) },
        { toggleDeviceFavorite(model, deviceId) },
        { alarm: DeviceAlarm -> addDeviceAlarm(model, deviceId, alarm) },
        { alarm: DeviceAlarm -> updateDeviceAlarm(model, deviceId, alarm) },
        { text: String -> toggleDeviceAlarm(model, deviceId, text) },
        { text: String -> removeDeviceAlarm(model, deviceId, text) },
        { toggleDeviceNightLight(model, deviceId) },
        { value: Int -> setDeviceNightLightBrightness(model, deviceId, value) },
        { navigateToVoice(controller) },
        { removeDevice(model, deviceId) },
        { factoryResetDevice(model, deviceId, controller) },
        { bytes: ByteArray, fileName: String, mime: String ->
            uploadAlarmSound(model, deviceId, bytes, fileName, mime)
        },
        { text: String -> removeAlarmSound(model, deviceId, text) },
        { refreshAlarmSounds(model, deviceId) },
        commandNoticeState.value,
        { metric: String -> navigateToTelemetryHistory(controller, deviceId, metric) },
        { model.findDevice(deviceId) },
        { volume: Int -> model.setVolume(deviceId, volume) },
        { model.toggleMute(deviceId) },
        { word: String -> model.setWakeWord(deviceId, word) },
        { mode: RadarLinkMode -> model.setRadarLinkMode(deviceId, mode) },
        { port: UsbPortInfo -> model.setRadarUsbPort(deviceId, port) },
        model.radarUsbUi.collectAsStateWithLifecycle().value,
        { model.scanRadarUsb() },
    )
}

private fun setDeviceLevel(model: HomeViewModel, deviceId: String, level: Int) {
    model.setLevel(deviceId, level)
}

private fun setDeviceInstallMode(model: HomeViewModel, deviceId: String, mode: Int) {
    model.setInstallMode(deviceId, mode)
}

private fun setDeviceMetric(model: HomeViewModel, deviceId: String, metric: Int) {
    model.setMetric(deviceId, metric)
}

private fun toggleDeviceFavorite(model: HomeViewModel, deviceId: String) {
    model.toggleFavorite(deviceId)
}

private fun addDeviceAlarm(model: HomeViewModel, deviceId: String, alarm: DeviceAlarm) {
    model.addAlarm(deviceId, alarm)
}

private fun updateDeviceAlarm(model: HomeViewModel, deviceId: String, alarm: DeviceAlarm) {
    model.updateAlarm(deviceId, alarm)
}

private fun toggleDeviceAlarm(model: HomeViewModel, deviceId: String, alarmId: String) {
    model.toggleAlarm(deviceId, alarmId)
}

private fun removeDeviceAlarm(model: HomeViewModel, deviceId: String, alarmId: String) {
    model.removeAlarm(deviceId, alarmId)
}

private fun toggleDeviceNightLight(model: HomeViewModel, deviceId: String) {
    model.toggleNightLight(deviceId)
}

private fun setDeviceNightLightBrightness(
    model: HomeViewModel,
    deviceId: String,
    brightness: Int,
) {
    model.setNightLightBrightness(deviceId, brightness)
}

private fun showDialog(state: MutableState<Boolean>) {
    state.value = true
}

private fun removeDevice(model: HomeViewModel, deviceId: String) {
    model.removeDevice(deviceId)
}

private fun factoryResetDevice(
    model: HomeViewModel,
    deviceId: String,
    nav: NavHostController,
) {
    // After the reset request the detail screen is popped at once, so it never shows the reset
    // device.
    model.factoryReset(deviceId)
    nav.popBackStack()
}

private fun uploadAlarmSound(
    model: HomeViewModel,
    deviceId: String,
    bytes: ByteArray,
    fileName: String,
    mime: String,
) {
    model.uploadAlarmSound(deviceId, bytes, fileName, mime)
}

private fun removeAlarmSound(model: HomeViewModel, deviceId: String, soundId: String) {
    model.removeAlarmSound(deviceId, soundId)
}

private fun refreshAlarmSounds(model: HomeViewModel, deviceId: String) {
    model.refreshAlarmSounds(deviceId)
}

/**
 * Builds the path with Routes.telemetryHistory, which has to match the
 * "telemetry/{deviceId}/{metric}" pattern registered above.
 */
private fun navigateToTelemetryHistory(nav: NavHostController, deviceId: String, metric: String) {
    nav.navigate(Routes.telemetryHistory(deviceId, metric))
}

/**
 * Both segments are declared as strings, so getString reads them back in
 * TelemetryHistoryDestination.
 */
private fun telemetryHistoryArguments() = listOf(
    navArgument("deviceId") { type = NavType.StringType },
    navArgument("metric") { type = NavType.StringType },
)

@Composable
private fun AnimatedContentScope.TelemetryHistoryDestination(
    nav: NavHostController,
    devices: State<List<SmartDevice>>,
    entry: NavBackStackEntry,
) {
    val deviceId = entry.arguments?.getString("deviceId") ?: ""
    // The metric falls back to an empty string the same way the id does, and both are passed on as
    // they are.
    val metric = entry.arguments?.getString("metric") ?: ""
    // Null while no listed device has this id; the screen receives that null.
    val device = devices.value.firstOrNull { it.id == deviceId }
    TelemetryHistoryScreen(
        device,
        metric,
        { nav.popBackStack() },
    )
}
