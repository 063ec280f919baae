/*
 * Requests interest-based home shelves with argument 3; any Throwable is caught and turns into an
 * empty list.
 */
package com.dorvavik.florobeat.ui

import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.model.HomeShelf

internal suspend fun fetchDynamicShelves(): List<HomeShelf> = try {
    InterestService.getDynamicHomeShelves(3)
} catch (t: Throwable) { emptyList() }
