/*
 * Shows a modal dialog that collects a username and password and passes them, in a coroutine, to
 * loginToLastfm. Its four remembered states (username, password, error text and loading flag) go
 * into that call together with the caller's showLastfmLoginDialog flag. Pressing sign in sets
 * loading and clears the old error before launching, so the button disables at once and a stale
 * message disappears. While loading, outside taps do not close the dialog.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.settings.AppSettings
import kotlinx.coroutines.launch

/**
 * The Last.fm login dialog: username and password. A failed login shows the server's message and
 * keeps the dialog open; a good one closes it (see [loginToLastfm]).
 */
@Composable
fun LastfmLoginDialog(showLastfmLoginDialog: MutableState<Boolean>) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so a
    // login started here does not outlive the dialog.
    val scope = rememberCoroutineScope()
    // Prefilled with the last account, so logging in again only needs the password.
    val usernameInput = remember { mutableStateOf(AppSettings.lastfmUsername.value) }
    // The password always starts empty and is never prefilled. Sign in needs at least one password
    // character but a non-whitespace username, so a password of spaces is accepted while a
    // username of spaces is not.
    val passwordInput = remember { mutableStateOf("") }
    val lastfmError = remember { mutableStateOf<String?>(null) }
    // This composable only ever sets it to true; it returns to false only when loginToLastfm
    // writes it back.
    val lastfmLoading = remember { mutableStateOf(false) }
    AlertDialog(
        // Not dismissed mid-request, so the answer always has a dialog to land in.
        onDismissRequest = { if (!lastfmLoading.value) showLastfmLoginDialog.value = false },
        title = { Text(stringResource(R.string.lastfm_login)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.lastfm_login_description))
                OutlinedTextField(
                    value = usernameInput.value,
                    onValueChange = { usernameInput.value = it },
                    label = { Text(stringResource(R.string.username)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = passwordInput.value,
                    onValueChange = { passwordInput.value = it },
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                lastfmError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !lastfmLoading.value && usernameInput.value.isNotBlank() && passwordInput.value.isNotEmpty(),
                onClick = {
                    lastfmLoading.value = true
                    lastfmError.value = null
                    scope.launch {
                        // Every state goes in as a MutableState object rather than its value, so
                        // loginToLastfm is able to write the error, the loading flag and the
                        // dialog flag.
                        loginToLastfm(context, usernameInput, passwordInput, showLastfmLoginDialog, lastfmError, lastfmLoading)
                    }
                },
            ) { Text(stringResource(R.string.sign_in)) }
        },
        dismissButton = {
            TextButton(onClick = { showLastfmLoginDialog.value = false }) { Text(stringResource(R.string.cancel)) }
        },
    )
}
