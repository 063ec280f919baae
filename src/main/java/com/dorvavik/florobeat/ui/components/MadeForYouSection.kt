/*
 * Builds a "made for you" block: a section header, then a 160dp row split between a large
 * featured-mix card and a column of three recommendation pills. The top-artists list from
 * InterestService supplies the first three artists, and each one shapes the title, subtitle and
 * search query of one pill, with fixed text used when that artist is missing or blank. Taps on the
 * featured card go to onFeaturedMixClick when an item is present, or else to onVibeClick with the
 * first pill's query. Each pill passes its own query to onVibeClick, and RecommendationPill draws
 * all three with shared styling.
 */
package com.dorvavik.florobeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.compose.AsyncImage

import com.dorvavik.florobeat.R
import com.dorvavik.florobeat.data.interest.InterestService
import com.dorvavik.florobeat.data.model.ShelfItem
import com.dorvavik.florobeat.data.model.artworkAt
import com.dorvavik.florobeat.ui.icons.FloroBeatIcons
import com.dorvavik.florobeat.ui.theme.floroDarkCard
import com.dorvavik.florobeat.ui.theme.floroDarkCardBorder
import com.dorvavik.florobeat.ui.theme.isAppDarkTheme

/**
 * Left column: full-height Daily Mix hero. Right column: 3 compact recommendation pills.
 */
@Composable
fun MadeForYouSection(
    featuredMixItem: ShelfItem?,
    onFeaturedMixClick: (ShelfItem) -> Unit,
    onVibeClick: (String) -> Unit,
    onSeeAllClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The collected list drives recomposition whenever the flow emits, and collection follows the
    // lifecycle. getOrNull means a list shorter than three yields nulls for the missing slots
    // instead of throwing.
    val topArtists by InterestService.topArtistsFlow.collectAsStateWithLifecycle()
    val artistA = topArtists.getOrNull(0)
    val artistB = topArtists.getOrNull(1)
    val artistC = topArtists.getOrNull(2)

    // Each slot checks only its own artist, so a list like ["", "X"] gives slot A its fallback
    // while slot B uses X. For example, artistA = "Adele" gives the title "Adele Mix" and the
    // query "Adele songs", while null gives the string resource and "popular music hits".
    val mixTitle = if (!artistA.isNullOrBlank()) "$artistA Mix" else stringResource(R.string.personalized_mixes)
    val mixSubtitle = if (!artistA.isNullOrBlank()) "Personalized Flow" else "Curated For You"
    val mixQuery = if (!artistA.isNullOrBlank()) "$artistA songs" else "popular music hits"

    val trendTitle = if (!artistB.isNullOrBlank()) "$artistB Hits" else "Trending Hits"
    val trendSubtitle = if (!artistB.isNullOrBlank()) "Popular & Trending" else "Global Charts"
    val trendQuery = if (!artistB.isNullOrBlank()) "$artistB popular songs" else "trending hits"

    // The third slot keeps a fixed title and puts the artist in the subtitle instead, so artistC =
    // "Norah" gives "Chill Flow" with "Norah • Relax".
    val chillTitle = if (!artistC.isNullOrBlank()) "Chill Flow" else "Chill & Ambient"
    val chillSubtitle = if (!artistC.isNullOrBlank()) "$artistC • Relax" else "Relax & Acoustic"
    val chillQuery = if (!artistC.isNullOrBlank()) "$artistC chill acoustic" else "chill acoustic songs"

    // hasHeroArtwork is true for any non-null thumbnail URL. Together with appDark, it decides
    // both whether the scrim is drawn and whether the card text is white, so the two checks must
    // stay in step.
    val appDark = isAppDarkTheme()
    val heroUrl = featuredMixItem?.thumbnailUrl
    val hasHeroArtwork = heroUrl != null

    Column(modifier.fillMaxWidth()) {
        // The action label is the personalized-mixes string with " ›" appended, and tapping it
        // calls onSeeAllClick.
        FloroSectionHeader(
            title = stringResource(R.string.made_for_you),
            actionText = "${stringResource(R.string.personalized_mixes)} ›",
            onAction = onSeeAllClick,
        )

        // These are the same light and dark card colours that RecommendationPill picks, so the
        // hero and the pills match.
        val cardBg = if (appDark) floroDarkCard else MaterialTheme.colorScheme.surface
        val cardBorder = if (appDark) floroDarkCardBorder else MaterialTheme.colorScheme.outline

        // The fixed 160dp height gives both children, which use fillMaxHeight, the same height.
        // Their weights of 1.15 and 0.95 split the width left after the gutter and the 10dp gap,
        // so the hero gets 1.15/2.1, about 55%.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PAGE_GUTTER)
                .height(160.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
        // The same shape is used for clip and border, so the border follows the rounded corners.
        // Clipping before background also rounds the background and the artwork drawn inside.
        val cardShape = RoundedCornerShape(16.dp)
        // In the click handler, a non-null item makes let call onFeaturedMixClick and return Unit,
        // which is non-null, so the elvis branch is skipped. A null item makes let return null, so
        // onVibeClick(mixQuery) runs instead.
        Box(
                modifier = Modifier
                    .weight(1.15f)
                    .fillMaxHeight()
                    .clip(cardShape)
                    .background(cardBg)
                    .border(1.dp, cardBorder, cardShape)
                    .clickable { featuredMixItem?.let(onFeaturedMixClick) ?: onVibeClick(mixQuery) },
        ) {
            // When the URL is null, the elvis operator draws a gradient placeholder in place of
            // the image. Crop scaling makes the artwork fill the whole card, whatever its aspect
            // ratio.
            heroUrl?.let { url ->
                AsyncImage(
                    model = artworkAt(url, 480),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } ?: Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            if (appDark) {
                                listOf(Color(0xFF1E1E24), Color(0xFF121216))
                            } else {
                                listOf(Color(0xFFF1F5F9), Color(0xFFE2E8F0))
                            },
                        ),
                    ),
            )
            // This scrim is drawn over artwork or the dark placeholder, where the text is white. The
            // top 40px (startY is in pixels) stays fully transparent, then darkens toward the bottom
            // so the title stays readable.
            if (hasHeroArtwork || appDark) Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color(0xFF070A0E).copy(alpha = 0.85f)),
                            startY = 40f,
                        ),
                    ),
            )
            // The 52dp end padding keeps text clear of the play button, which takes 38dp plus its
            // 10dp inset (48dp), with 4dp left over as a gap.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 12.dp, end = 52.dp, bottom = 12.dp),
            ) {
                // White text is used under exactly the same condition that draws the scrim. On the
                // light placeholder with no artwork, theme colours are used instead so the text
                // stays visible.
                val cardTextPrimary = if (hasHeroArtwork || appDark) Color.White else MaterialTheme.colorScheme.onBackground
                val cardTextMuted = if (hasHeroArtwork || appDark) Color.White.copy(alpha = 0.75f) else MaterialTheme.colorScheme.onSurfaceVariant
                // The title falls back to the daily-mix string when the item is null or its title
                // is blank, and it is cut to one line with an ellipsis.
                Text(
                    text = featuredMixItem?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.daily_mix),
                    color = cardTextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This small gap separates the title from the subtitle.
                Spacer(Modifier.height(2.dp))
                Text(
                    text = featuredMixItem?.subtitle?.takeIf { it.isNotBlank() } ?: stringResource(R.string.your_vibe_every_day),
                    color = cardTextMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The play button repeats the card's routing, so whether the user taps the button or
            // the card, the same callback chosen by featuredMixItem runs.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = 10.dp)
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        featuredMixItem?.let(onFeaturedMixClick) ?: onVibeClick(mixQuery)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = stringResource(R.string.play),
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }

            // SpaceBetween spreads three 48dp pills over 160dp, so the 16dp left over becomes two
            // 8dp gaps, the first pill lines up with the card's top and the last with its bottom.
            Column(
                modifier = Modifier
                    .weight(0.95f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // The first pill uses mixQuery, the same query the hero falls back to when there
                // is no featured item.
                RecommendationPill(
                    icon = FloroBeatIcons.Leaf,
                    iconBg = Color(0xFF10B981).copy(alpha = 0.2f),
                    iconTint = Color(0xFF10B981),
                    title = mixTitle,
                    subtitle = mixSubtitle,
                    onClick = { onVibeClick(mixQuery) },
                )
                // The second pill searches with trendQuery, which is built from the second artist
                // when there is one.
                RecommendationPill(
                    icon = FloroBeatIcons.Equalizer,
                    iconBg = Color(0xFFA855F7).copy(alpha = 0.2f),
                    iconTint = Color(0xFFA855F7),
                    title = trendTitle,
                    subtitle = trendSubtitle,
                    onClick = { onVibeClick(trendQuery) },
                )
                // The third pill searches with trendQuery's counterpart chillQuery, which comes
                // from the third artist or from fixed text.
                RecommendationPill(
                    icon = FloroBeatIcons.Thunder,
                    iconBg = Color(0xFFF59E0B).copy(alpha = 0.2f),
                    iconTint = Color(0xFFF59E0B),
                    title = chillTitle,
                    subtitle = chillSubtitle,
                    onClick = { onVibeClick(chillQuery) },
                )
            }
        }
    }
}

/**
 * Draws one 48dp-tall tappable row with a tinted 32dp icon tile and a two-line text column, using
 * card colours that follow the app's dark-theme flag.
 */
@Composable
private fun RecommendationPill(
    icon: ImageVector,
    iconBg: Color,
    iconTint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val appDark = isAppDarkTheme()
    val shape = RoundedCornerShape(12.dp)
    val pillBg = if (appDark) floroDarkCard else MaterialTheme.colorScheme.surface
    val pillBorder = if (appDark) floroDarkCardBorder else MaterialTheme.colorScheme.outline
    // Padding comes after clickable, so the padded edges still fall inside the tappable, clipped
    // area of the pill.
    Row(
        modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(pillBg)
            .border(1.dp, pillBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the title text beside it carries the
            // pill's meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = iconTint)
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text whatever width is left after the 8dp padding, the 32dp tile
        // and the 8dp spacer, so long titles and subtitles are cut with an ellipsis rather than
        // overflowing.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
