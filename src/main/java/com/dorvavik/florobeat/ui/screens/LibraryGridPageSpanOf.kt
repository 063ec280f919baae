/*
 * Adapts a per-item span function to the index-based span callback of a lazy grid. It fetches the
 * item at the index and calls span with the given LazyGridItemSpanScope as its receiver.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dorvavik.florobeat.data.model.ShelfItem

internal class LibraryGridPageSpanOf(
    private val span: LazyGridItemSpanScope.(ShelfItem) -> GridItemSpan,
    private val items: List<ShelfItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this.span(scope, this.items[index])
    }
}
