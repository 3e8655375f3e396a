package com.example.air_purifier.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.HomeViewModel
import com.example.air_purifier.ui.account.AccountViewModel
import com.example.air_purifier.ui.account.AuthScreen
import com.example.air_purifier.ui.account.EditProfileScreen
import com.example.air_purifier.ui.manage.DeviceManageScreen
import com.example.air_purifier.ui.share.DeviceShareScreen
import com.example.air_purifier.ui.share.ShareViewModel

// Root composable hosting the navigation graph for the account, device
// management and sharing screens, with their click handlers.
@Composable
fun SmartHomeApp() {
    // Null when the application object is another class; every pendingActions call below is then
    // skipped, so no release is retried or cleared.
    val app = LocalContext.current.applicationContext as? AirPurifierApp
    // Created outside NavHost, so this and the other view models come from the enclosing owner and
    // are shared by every destination rather than scoped per route.
    val accountModel = hiltViewModel<AccountViewModel>()
    val navController = rememberNavController()
    val homeModel = hiltViewModel<HomeViewModel>()
    val shareModel = hiltViewModel<ShareViewModel>()
    val devices by homeModel.devices.collectAsStateWithLifecycle()
    val account by accountModel.account.collectAsStateWithLifecycle()
    fun navigateToVoice() { navController.navigate("voice") }

    NavHost(navController, startDestination = "home") {
        composable("device_manage") {
            val deviceList = devices
            DeviceManageScreen(
                devices = deviceList,
                onBack = { navController.popBackStack() },
                onOpenDetail = { navController.navigate(Routes.deviceDetail(it)) },
                onAddDevice = { navController.navigate("add_device") },
                onUpdateDevice = homeModel::updateDevice,
                onDeleteDevice = homeModel::deleteDevice,
                onReleaseDevice = homeModel::releaseDevice,
            )
        }
        composable("device_share") {
            // Only devices the account can manage are offered for sharing.
            val sharableDevices = devices.filter(SmartDevice::canManageDevice)
            DeviceShareScreen(
                devices = sharableDevices,
                account = account,
                shareViewModel = shareModel,
                onBack = { navController.popBackStack() },
                onRequestLogin = { navController.navigate("auth") },
            )
        }
    }
}
