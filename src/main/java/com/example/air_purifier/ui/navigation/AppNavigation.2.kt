package com.example.air_purifier.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.air_purifier.data.AppSettings
import com.example.air_purifier.data.Scene
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.UserAccount
import com.example.air_purifier.ui.HomeViewModel
import com.example.air_purifier.ui.account.AccountViewModel
import com.example.air_purifier.ui.home.HomeScreen
import com.example.air_purifier.ui.profile.ProfileScreen
import com.example.air_purifier.ui.scene.SceneScreen

// This file holds part of the navigation top-level functions: the destination contents for
// home, scenes and profile, and the helpers that navigate from them.
// Used here, declared in other parts:
//   fun navigateToAbout(controller: NavHostController)
//   private fun deviceList(state: State<List<SmartDevice>>): List<SmartDevice>
//   fun userAccount(state: State<UserAccount>): UserAccount?
//   private fun appSettings(state: State<AppSettings>): AppSettings
//   private fun sceneList(state: State<List<Scene>>): List<Scene>
@Composable
private fun AnimatedContentScope.homeDestination(
    controller: NavHostController,
    model: HomeViewModel,
    devicesState: androidx.compose.runtime.State<List<SmartDevice>>,
    accountState: androidx.compose.runtime.State<UserAccount>,
    entry: NavBackStackEntry,
) {
    val devices = deviceList(devicesState)
    // May be null, and the effect key below is then null too.
    val account = userAccount(accountState)

    // Re-runs whenever the signed-in user changes, reading the latest account state.
    LaunchedEffect(account?.userId) {
        userAccount(accountState)
    }

    HomeScreen(
        devices = devices,
        onAddDevice = remember(controller) { { controller.navigateToAddDevice() } },
        onDeviceClick = remember(controller) { { id -> controller.navigateToDeviceDetail(id) } },
        onFavoriteToggle = remember(model) { { id -> model.toggleFavorite(id) } },
    )
}

@Composable
private fun AnimatedContentScope.sceneDestination(
    model: HomeViewModel,
    devicesState: androidx.compose.runtime.State<List<SmartDevice>>,
    settingsState: androidx.compose.runtime.State<AppSettings>,
    entry: NavBackStackEntry,
) {
    // Scenes are collected here only while this destination is at least STARTED, instead of
    // arriving as a state parameter like devices and settings.
    val scenes = sceneList(model.scenes.collectAsStateWithLifecycle())
    val devices = deviceList(devicesState)
    val notificationsEnabled = appSettings(settingsState).notificationsEnabled

    SceneScreen(
        scenes = scenes,
        devices = devices,
        notificationsEnabled = notificationsEnabled,
        onSceneToggle = remember(model) { { id -> model.toggleScene(id) } },
        onSceneEdit = remember(model) { { scene -> model.editScene(scene) } },
        onSceneDelete = remember(model) { { id -> model.deleteScene(id) } },
    )
}

@Composable
private fun AnimatedContentScope.profileDestination(
    controller: NavHostController,
    model: AccountViewModel,
    devicesState: androidx.compose.runtime.State<List<SmartDevice>>,
    accountState: androidx.compose.runtime.State<UserAccount>,
    entry: NavBackStackEntry,
) {
    val devices = deviceList(devicesState)
    // Both counts come from the same list. Five devices with two marked favorite give 5 and 2, and
    // an empty list gives 0 and 0.
    val deviceCount = devices.size
    val favoriteCount = devices.count { it.favorite }
    // userAccount returns a nullable value, so ProfileScreen may receive null here.
    val account = userAccount(accountState)

    ProfileScreen(
        deviceCount = deviceCount,
        favoriteCount = favoriteCount,
        account = account,
        onSignIn = remember(controller) { { controller.navigateToAuth() } },
        onEditProfile = remember(controller) { { controller.navigateToEditProfile() } },
        onManageDevices = remember(controller) { { controller.navigateToDeviceManage() } },
        onShareDevice = remember(controller) { { controller.navigateToDeviceShare() } },
        onSettings = remember(controller) { { controller.navigateToSettings() } },
        onDebug = remember(controller) { { controller.navigateToDebug() } },
        onHelp = remember(controller) { { controller.navigateToHelp() } },
        onAbout = remember(controller) { { navigateToAbout(controller) } },
        onSignOut = remember(model) { { model.signOut() } },
    )
}

/**
 * Each literal must equal a route registered in the NavHost graph. navigate throws
 * IllegalArgumentException when no destination matches, so renaming a route means changing both
 * places.
 */
private fun NavHostController.navigateToAuth() {
    navigate("auth")
}

private fun NavHostController.navigateToAddDevice() {
    navigate("add_device")
}

/**
 * Routes.deviceDetail builds the route with the id filled in, unlike the fixed routes around it.
 */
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

private fun NavHostController.navigateToDebug() {
    navigate("debug")
}

private fun NavHostController.navigateToHelp() {
    navigate("help")
}
