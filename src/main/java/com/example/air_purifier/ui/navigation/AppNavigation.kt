package com.example.air_purifier.ui.navigation

import android.content.Context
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
    // When the main chrome is hidden, no tab items are added.
    if (showMainChrome) {
        MainTab.entries.forEach { tab ->
            item(
                selected = currentRoute == tab.route,
                onClick = {
                    navController.navigate(tab.route) {
                        // Popping back to "home" with saveState keeps each tab's back stack, so
                        // switching tabs does not pile up destinations.
                        popUpTo("home") { saveState = true }
                        // Reselecting the current tab does not push a second copy of it.
                        launchSingleTop = true
                        // Brings back the back stack saved for the chosen tab when it was last
                        // left.
                        restoreState = true
                    }
                },
                icon = { Icon(tab.icon, contentDescription = stringResource(tab.labelRes)) },
                label = { Text(stringResource(tab.labelRes)) }
            )
        }
    }
}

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
    // The builder is rebuilt only when one of these keys changes. The keys are State holders, not
    // their values, so value changes are read inside the screens without rebuilding the graph.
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
        // The explicit type gives the lambda a NavGraphBuilder receiver, which NavHost expects as
        // its builder.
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

    // NavHost creates the graph again whenever it gets a new builder instance, so the remembered
    // lambda keeps recomposition from rebuilding every destination.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        builder = registerAppDestinations
    )
}

/**
 * Each screen gets this builder's scope as "this" and its own back stack entry, which carries any
 * route arguments.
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
    // The tab items pop up to "home", so renaming this route must change the popUpTo target too.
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
    composable("settings") { entry ->
        settingsScreen(currentRoute, navController, settingsViewModel, context, isOfflineMode, this, entry)
    }
    composable("debug") { entry ->
        debugScreen(navController, this, entry)
    }
    composable("help") { entry ->
        helpScreen(helpViewModel, navController, this, entry)
    }
    composable("voice") { entry ->
        voiceScreen(app, navController, this, entry)
    }
    composable("add_device") { entry ->
        addDeviceScreen(homeViewModel, navController, isParentOrAbove, isOfflineMode, currentRole, this, entry)
    }
    composable(
        route = "device/{deviceId}",
        arguments = listOf(navArgument("deviceId", ::deviceIdArgument))
    ) { entry ->
        deviceDetailScreen(homeViewModel, navController, isParentOrAbove, detailMoreExpanded, canManage, this, entry)
    }
    // Both path segments are required, so this screen is reached only with a route of the form
    // "telemetry/<deviceId>/<metric>".
    composable(
        route = "telemetry/{deviceId}/{metric}",
        arguments = listOf(
            navArgument("deviceId", ::telemetryDeviceIdArgument),
            navArgument("metric", ::metricArgument)
        )
    ) { entry ->
        telemetryScreen(navController, isParentOrAbove, this, entry)
    }
}
