/*
 * Renders a "explore by mood" block: a section header with a see-all action above a horizontally
 * scrolling row of fixed mood cards. MoodExploreSection lays out the header, wiring its action to
 * onSeeAllClick, and feeds DefaultMoods into a LazyRow. Each item becomes a MoodCard whose click
 * reports that mood's title through onMoodClick. MoodCard reads isAppDarkTheme to choose its fill,
 * border and label colors. No state is kept; the mood list is a private constant.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.ui.icons.FloroBeatIcons
import com.dorvavik.florobeat.ui.theme.floroDarkCardBorder
import com.dorvavik.florobeat.ui.theme.isAppDarkTheme

/**
 * Each entry holds a title, an icon and two gradient colors, top then bottom, read only by the
 * dark-theme brush. The title is also the LazyRow key and the value passed to onMoodClick, so
 * titles must stay unique.
 */
private val DefaultMoods = listOf(
    MoodItem("Chill", FloroBeatIcons.Leaf, listOf(Color(0xFF0F382B), Color(0xFF092019))),
    MoodItem("Romantic", FloroBeatIcons.Heart, listOf(Color(0xFF4C1D2C), Color(0xFF260D15))),
    MoodItem("Sad", FloroBeatIcons.Rain, listOf(Color(0xFF162D4A), Color(0xFF0A1728))),
    MoodItem("Party", FloroBeatIcons.Sparkles, listOf(Color(0xFF381A4E), Color(0xFF1E0B2D))),
    MoodItem("Focus", FloroBeatIcons.Target, listOf(Color(0xFF143B3B), Color(0xFF0B2121))),
    MoodItem("Sleep", FloroBeatIcons.Moon, listOf(Color(0xFF1A2244), Color(0xFF0B0F24)))
)

@Composable
fun MoodExploreSection(
    onMoodClick: (String) -> Unit,
    onSeeAllClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        FloroSectionHeader(
            title = stringResource(R.string.explore_by_mood),
            actionText = stringResource(R.string.see_all) + " ›",
            onAction = onSeeAllClick
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = PAGE_GUTTER),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // LazyRow throws on duplicate keys. The callback receives the fixed English title, not
            // a localized label.
            items(DefaultMoods, key = { it.title }) { mood ->
                MoodCard(
                    mood = mood,
                    onClick = { onMoodClick(mood.title) }
                )
            }
        }
    }
}

@Composable
private fun MoodCard(
    mood: MoodItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(14.dp)
    val dark = isAppDarkTheme()
    // Dark theme shows the mood's gradient; light theme uses a plain surface card
    val cardBrush =
        if (dark) {
            Brush.verticalGradient(mood.gradientColors)
        } else {
            SolidColor(MaterialTheme.colorScheme.surface)
        }
    val borderColor =
        if (dark) {
            floroDarkCardBorder
        } else {
            MaterialTheme.colorScheme.outline
        }
    val labelColor =
        if (dark) Color.White else MaterialTheme.colorScheme.onSurface

    // Modifier order matters: clip runs before background and clickable so the gradient and the
    // press ripple stay inside the rounded corners. The border then draws on the same shape. The
    // card size is fixed at 100 by 66 dp.
    Box(
        modifier = modifier
            .width(100.dp)
            .height(66.dp)
            .clip(shape)
            .background(cardBrush)
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = mood.icon,
                contentDescription = mood.title,
                tint = labelColor.copy(alpha = if (dark) 0.9f else 1f),
                modifier = Modifier.size(19.dp)
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = mood.title,
                color = labelColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
