package com.example.air_purifier.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.components.Adaptive
import com.example.air_purifier.ui.components.CloudStatusBadge
import com.example.air_purifier.ui.components.DeviceCard
import com.example.air_purifier.ui.components.MqttStatusBadge
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * The home tab: every device as a card, or a hint to add the first one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    devices: List<SmartDevice>,
    onAddDevice: () -> Unit,
    onDeviceClick: (String) -> Unit,
    onFavoriteToggle: (String) -> Unit,
    onTogglePower: (String) -> Unit = {},
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.my_home))
                        MqttStatusBadge(AirPurifierApp.instance.mqtt.state.collectAsStateWithLifecycle().value)
                        CloudStatusBadge(AirPurifierApp.instance.appApi.connectionState.collectAsStateWithLifecycle().value)
                    }
                },
                actions = {
                    IconButton(onClick = onAddDevice) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_device))
                    }
                },
            )
        },
    ) { padding ->
        if (devices.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.no_devices), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.no_devices_hint), color = InkSecondary)
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(Adaptive.deviceCardMinWidth),
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(devices, key = { it.id }) { device ->
                    DeviceCard(
                        device = device,
                        onClick = { onDeviceClick(device.id) },
                        onTogglePower = { onTogglePower(device.id) },
                        onLongClick = { onFavoriteToggle(device.id) },
                    )
                }
            }
        }
    }
}
