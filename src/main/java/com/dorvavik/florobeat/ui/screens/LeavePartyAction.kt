package com.dorvavik.florobeat.ui.screens

import com.dorvavik.florobeat.data.listentogether.ListenTogether

/**
 * Suspends while leaving the current party and updates no UI state.
 */
internal suspend fun leavePartyAction() {
    ListenTogether.leaveParty()
}
