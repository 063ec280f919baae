/*
 * Turns the listen-together party state into a small badge model and shows it as a pill in the
 * player. `badge` derives the model from a `ListenTogether.State`. `partyBadges` collects
 * `ListenTogether.state` through `PartyBadgeCollector` and drops a badge equal to the one before,
 * so data-class equality decides what counts as a change. `PartyBadgeChip` renders the latest
 * badge and nothing when not in a party.
 */
package com.dorvavik.florobeat.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.listentogether.ListenTogether
import com.dorvavik.florobeat.ui.components.liquidGlass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/** What the player shows of a party; nothing when [inParty] is false. */
data class PartyBadge(
    val inParty: Boolean,
    val host: Boolean = false,
    val listeners: Int = 0,
    val reconnecting: Boolean = false,
)

/**
 * A party is joined whenever `state.code` is non-null, and only connected members count as
 * listeners: with three members of whom two are connected, `listeners` is 2.
 */
fun badge(state: ListenTogether.State) = PartyBadge(
    inParty = state.code != null,
    host = state.isHost,
    listeners = state.members.count { it.connected },
    reconnecting = state.connection == ListenTogether.Connection.RECONNECTING,
)

/** The badge for each party state, passed on only when what it shows changes. */
val partyBadges: Flow<PartyBadge> =
    flow { ListenTogether.state.collect(PartyBadgeCollector(this)) }.distinctUntilChanged()

/** The party pill for the player: how many are listening, or that the socket is reconnecting. */
@Composable
fun PartyBadgeChip(modifier: Modifier = Modifier) {
    // The initial not-in-party value keeps the chip hidden until the flow first emits, and
    // collection pauses while the lifecycle is below STARTED.
    val badge by partyBadges.collectAsStateWithLifecycle(PartyBadge(inParty = false))
    // Returning early emits no layout at all, so the chip takes no space outside a party.
    if (!badge.inParty) return
    Row(
        modifier.liquidGlass(CircleShape).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Groups, contentDescription = null, Modifier.size(16.dp))
        // Reconnecting wins over the count, so a reconnecting party with listeners shows no
        // number.
        Text(
            if (badge.reconnecting) stringResource(R.string.listen_together_reconnecting)
            else stringResource(R.string.listen_together_listening, badge.listeners),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
