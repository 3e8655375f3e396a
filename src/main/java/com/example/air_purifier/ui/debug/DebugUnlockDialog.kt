/*
 * Shows a password dialog that calls onUnlocked only when the typed text equals
 * DebugUnlock.DEFAULT_PASSWORD, and calls onDismiss on Cancel or outside dismissal. The Confirm
 * button and the keyboard's Done action both run the same submit check, so the two paths behave
 * the same. The dialog has no visibility state of its own, so the caller decides when it stops
 * being shown.
 */
package com.example.air_purifier.ui.debug

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.air_purifier.R

@Composable
fun DebugUnlockDialog(onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    // Typed text survives recomposition but is dropped when the dialog leaves composition, so each
    // reopening starts empty.
    var password by remember { mutableStateOf("") }
    // Set only by a failed submit. Any edit clears it, so the error text and error outline stay
    // until the user types again.
    var showError by remember { mutableStateOf(false) }

    // Unlocks on the right password, otherwise flags the input as wrong.
    fun submit() {
        // The comparison is exact and case-sensitive, so a partial entry or extra characters do
        // not match.
        if (password == DebugUnlock.DEFAULT_PASSWORD) {
            // The dialog neither clears the field nor closes itself here, so the caller must
            // remove it.
            onUnlocked()
        } else {
            showError = true
        }
    }

    // Tapping outside or pressing back triggers onDismissRequest, which goes to the same onDismiss
    // as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { submit() }) {
                Text(stringResource(R.string.confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.debug_password_title)) },
        text = {
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    showError = false
                },
                label = { Text(stringResource(R.string.password)) },
                supportingText = if (showError) {
                    { Text(stringResource(R.string.debug_password_error)) }
                } else {
                    { Text(stringResource(R.string.debug_password_hint)) }
                },
                isError = showError,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true
            )
        }
    )
}
