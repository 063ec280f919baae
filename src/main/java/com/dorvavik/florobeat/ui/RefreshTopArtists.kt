/*
 * Asks InterestService for top artists and discards whatever it returns.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.interest.InterestService

private suspend fun refreshTopArtists() {
    InterestService.getTopArtists()
}
