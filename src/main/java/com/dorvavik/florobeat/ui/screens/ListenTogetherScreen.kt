/*
 * Renders the listen-together page as one scrolling column driven by ListenTogether's state and
 * server-status flows and by the saved server address. An editable address with a save button sits
 * above a health line. Below it, a null party code offers creating or joining a party, and a set
 * code shows Party instead. Create, join and leave run in coroutines from the screen's scope
 * through createPartyAction, joinPartyAction and leavePartyAction. The first two receive the
 * failure and busy states so they can write back their results.
 */
package com.dorvavik.florobeat.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.listentogether.ListenTogether
import com.dorvavik.florobeat.data.listentogether.ListenTogether.Health
import com.dorvavik.florobeat.data.settings.AppSettings
import com.dorvavik.florobeat.ui.components.PAGE_GUTTER
import kotlinx.coroutines.launch

private typealias Singletons = ComposableSingletonsListenTogetherScreen

/** The small busy indicator of this screen's rows. */
@Composable
internal fun Spinner() {
    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
}

/** Listen together: the server address and its health, then creating or joining a party, or the party itself. */
@Composable
fun ListenTogetherScreen(onBack: () -> Unit) {
    // Each flow is collected only while the lifecycle is at least STARTED.
    val state by ListenTogether.state.collectAsStateWithLifecycle()
    val status by ListenTogether.serverStatus.collectAsStateWithLifecycle()
    val savedServer by AppSettings.listenTogetherServer.collectAsStateWithLifecycle()
    // Edits survive recreation, but the field is keyed on the saved value, so it resets to that
    // value whenever the saved server changes.
    var server by rememberSaveable(savedServer) { mutableStateOf(savedServer) }
    val codeInput = rememberSaveable { mutableStateOf("") }
    // Failure and busy use plain remember, so unlike the code field they reset when the activity
    // is recreated.
    val failure = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onBack)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PAGE_GUTTER),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.listen_together), style = MaterialTheme.typography.headlineSmall)
        }
        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            label = { Text(stringResource(R.string.listen_together_server)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            ListItem(
                headlineContent = { Text(healthText(status)) },
                trailingContent = if (status.health == Health.CHECKING) Singletons.checkingSpinner else null,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { AppSettings.setListenTogetherServer(server.trim()) },
                enabled = server.trim() != savedServer,
                content = Singletons.saveLabel,
            )
        }
        // A null code means no party has been joined: create and join are offered until a code
        // appears.
        if (state.code == null) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.listen_together_create)) },
                supportingContent = { Text(stringResource(R.string.listen_together_create_subtitle)) },
                trailingContent = if (busy.value) Singletons.busySpinner else null,
                modifier = Modifier.clickable(enabled = !busy.value) {
                    // busy is set before launching, so the row and the join button are disabled at
                    // once. createPartyAction gets failure and busy so it can report back.
                    busy.value = true
                    scope.launch { createPartyAction(failure, busy) }
                },
            )
            Text(stringResource(R.string.listen_together_join), style = MaterialTheme.typography.titleMedium)
            // The code is uppercased as it is typed, so ab12 is stored as AB12.
            OutlinedTextField(
                value = codeInput.value,
                onValueChange = { codeInput.value = it.uppercase() },
                label = { Text(stringResource(R.string.listen_together_code_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Shares busy with create, so only one of the two requests runs at a time. A blank
            // code keeps the button disabled.
            Button(
                onClick = {
                    busy.value = true
                    scope.launch { joinPartyAction(codeInput, failure, busy) }
                },
                enabled = !busy.value && codeInput.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = Singletons.joinLabel,
            )
            // The failure text shows only while not in a party, under the join button.
            failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } else {
            // Leaving sets no busy flag and passes no failure state.
            Party(state) { scope.launch { leavePartyAction() } }
        }
    }
}

@Composable
private fun healthText(status: ListenTogether.ServerStatus): String = when (status.health) {
    Health.UNKNOWN -> stringResource(R.string.listen_together_server_unknown)
    Health.CHECKING -> stringResource(R.string.listen_together_server_checking)
    Health.ONLINE -> stringResource(R.string.listen_together_server_online, status.latencyMs ?: 0L)
    Health.OFFLINE -> stringResource(R.string.listen_together_server_offline)
}

/** The party joined: its code to share, the host's track, the members, and leaving. */
@Composable
private fun Party(state: ListenTogether.State, onLeave: () -> Unit) {
    val context = LocalContext.current
    // Built from the party code, or an empty string if the code is null. It is sent as plain text
    // through the system chooser.
    val shareText = stringResource(R.string.listen_together_share_text, state.code.orEmpty())
    // The reconnecting line appears whenever the connection is not LIVE.
    ListItem(
        overlineContent = { Text(stringResource(R.string.listen_together_code)) },
        headlineContent = { Text(state.code.orEmpty(), style = MaterialTheme.typography.headlineMedium) },
        supportingContent = if (state.connection == ListenTogether.Connection.LIVE) null
        else { { Text(stringResource(R.string.listen_together_reconnecting)) } },
        trailingContent = {
            IconButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                context.startActivity(Intent.createChooser(send, null))
            }) { Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share)) }
        },
    )
    // With no track, the headline says nothing is playing and the artist line is left out.
    val track = state.track
    ListItem(
        overlineContent = { Text(stringResource(R.string.listen_together_now_playing)) },
        headlineContent = { Text(track?.title ?: stringResource(R.string.listen_together_nothing_playing)) },
        supportingContent = track?.let { { Text(it.artist) } },
    )
    for (member in state.members) {
        // A blank display name, such as an empty or all-space one, falls back to the user id.
        val name = member.displayName.ifBlank { member.userId }
        // The row whose memberId matches state.memberId is marked as this user.
        ListItem(
            headlineContent = {
                Text(if (member.memberId == state.memberId) stringResource(R.string.listen_together_you, name) else name)
            },
            supportingContent = when {
                // Host is checked first, so a disconnected host still shows as host rather than
                // away.
                member.isHost -> { { Text(stringResource(R.string.listen_together_host)) } }
                !member.connected -> { { Text(stringResource(R.string.listen_together_away)) } }
                else -> null
            },
        )
    }
    OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.listen_together_leave))
    }
}
