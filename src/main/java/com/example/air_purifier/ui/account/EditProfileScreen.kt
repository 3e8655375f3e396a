/*
 * Lets the signed-in user change the nickname. The current-user flow seeds a local text field, and
 * the save button sends that text to updateDisplayName. The view model's message flow shows any
 * rejection under the field. The page clears old messages on entry and reaches onBack only through
 * the save success callback or the back arrow.
 */
package com.example.air_purifier.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * 编辑资料：修改当前账号的昵称，保存成功后返回。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    viewModel: AccountViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null while no account is loaded, and the field then starts empty. When a user with an ID
    // arrives, the remember key changes from null and the field is seeded with that user's display
    // name.
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // Prefilled once per account; typing is not overwritten by later emissions of the same user.
    var name by remember(user?.userId) { mutableStateOf(user?.displayName.orEmpty()) }

    // A message left by another page is not shown here.
    LaunchedEffect(Unit) { viewModel.clearMessage() }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.edit_profile)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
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
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.edit_profile_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Edits change only the local name; nothing reaches the view model until Save is
            // pressed.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.nickname)) },
                placeholder = { Text(stringResource(R.string.nickname_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Any message from the view model is drawn in the error colour, including rejections
            // from updateDisplayName.
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The view model checks the name (blank, over 20 characters) and only returns on success.
            Button(
                onClick = { viewModel.updateDisplayName(name) { onBack() } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }
}
