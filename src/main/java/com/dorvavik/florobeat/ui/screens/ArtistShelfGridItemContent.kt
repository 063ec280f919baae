/*
 * Draws one cell of a lazy grid of shelf items. It reads the item at the given index, builds
 * remembered click and optional long-press actions bound to that item, and draws a full-width
 * SectionCard with the palette. Change flags for the scope and index are worked out first, so a
 * cell whose inputs are unchanged can be skipped. Each action is kept in the composer's remembered
 * slots, so the same instance survives recompositions until its callback or item changes.
 */
package com.dorvavik.florobeat.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.ui.theme.ArtworkPalette

@OptIn(InternalComposeApi::class)
internal class ArtistShelfGridItemContent(
    private val items: List<ShelfItem>,
    private val onItemLongPress: ((ShelfItem) -> Unit)?,
    private val palette: ArtworkPalette,
    private val onItemClick: (ShelfItem) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    /**
     * The grid calls this once per cell, and itemIndex must lie within items, because
     * items[itemIndex] throws otherwise.
     */
    override fun invoke(scope: LazyGridItemScope, itemIndex: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Dirty flags: bits 1-2 track the scope, bits 4-5 the item index.
        var dirty: Int = if (changed and 6 == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // The index is handled the same way: if the caller gave no index flags, asking the
        // composer adds 32 when the index changed or 16 when it did not; for example, changed 0
        // with a new scope and the same index gives 4 | 16 = 20.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(itemIndex)) 32 else 16
        }
        // When shouldExecute returns false, the whole group is skipped and the cell's previous
        // output is kept.
        if (!composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            val item: ShelfItem = items[itemIndex]
            composer.startReplaceGroup(-760958107)
            sourceInformation(composer, "CN(item)*1681@72131L21,1678@72016L284:DetailScreen.kt#xk9ogm")
            val action: (() -> Unit)?
            if (onItemLongPress == null) {
                composer.startReplaceGroup(-760778805)
                composer.endReplaceGroup()
                action = null
            } else {
                composer.startReplaceGroup(-760778804)
                sourceInformation(composer, "*1682@72211L12")
                var rememberedValue: Any?
                sourceInformationMarkerStart(composer, 673159768, "CC(remember):DetailScreen.kt#9igjgp")
                val invalid: Boolean = composer.changed(onItemLongPress) or composer.changed(item)
                rememberedValue = composer.rememberedValue()
                // A new action is built when the callback or the item changed, or when the slot is
                // still empty on the first composition.
                if (invalid || rememberedValue === Composer.Empty) {
                    rememberedValue = ArtistShelfGridLongPressAction(onItemLongPress, item)
                    composer.updateRememberedValue(rememberedValue)
                }
                action = rememberedValue as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }
            val fillMaxWidth: Modifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(composer, 1915119031, "CC(remember):DetailScreen.kt#9igjgp")
            // The click action is remembered in the same way, keyed on onItemClick and item.
            val invalidClick: Boolean = composer.changed(onItemClick) or composer.changed(item)
            var rememberedClick: Any? = composer.rememberedValue()
            if (invalidClick || rememberedClick === Composer.Empty) {
                rememberedClick = ArtistShelfGridClickAction(onItemClick, item)
                composer.updateRememberedValue(rememberedClick)
            }
            val onClick = rememberedClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            (@Composable { SectionCard(item, palette, onClick, fillMaxWidth, action) } as (Composer, Int) -> Unit)(composer, 3072)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
