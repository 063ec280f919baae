/*
 * Passes a collection id straight to the downloads layer for deletion.
 */
package com.dorvavik.florobeat

import android.content.Context
import com.dorvavik.florobeat.download.Downloads

internal suspend fun deleteCollection(context: Context, id: String) {
    Downloads.deleteCollection(context, id)
}
