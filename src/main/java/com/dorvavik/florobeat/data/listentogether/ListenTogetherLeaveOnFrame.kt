package com.dorvavik.florobeat.data.listentogether

import kotlinx.coroutines.CoroutineScope

// Coroutine that onFrame launches to leave the party.
internal val leaveOnFrame: suspend CoroutineScope.() -> Unit = { ListenTogether.leaveParty() }
