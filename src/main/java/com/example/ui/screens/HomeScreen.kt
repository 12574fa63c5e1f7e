/*
 * Builds the home screen, where users pick a country portrait card or a regular match card and
 * open the vault. HomeScreen derives two card lists from the view model's cards. It hands them to
 * two section composables, which lay out their choices as rows of three buttons, and each click
 * goes back through the view model's navigateTo. A canvas grid sits behind a scrolling column that
 * holds the header, the sections, the vault button and the footer. Two plain helpers, matchCode
 * and teamCode, turn a "X vs Y" countries string into a short label for the match buttons.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.model.VexCard
import com.example.ui.Screen
import com.example.ui.VexViewModel
import com.example.ui.theme.VexAmber
import com.example.ui.theme.VexBlack
import com.example.ui.theme.VexDeepBlack
import com.example.ui.theme.VexLine
import com.example.ui.theme.VexPanel
import com.example.ui.theme.VexRed
import com.example.ui.theme.VexRedDeep
import com.example.ui.theme.VexRedGlow
import com.example.ui.theme.VexSilver
import com.example.ui.theme.VexSoftSilver
import com.example.ui.theme.VexWhite
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads viewModel.allCards and routes every click through viewModel.navigateTo, choosing either a
 * Detail screen keyed by card id or the Vault screen.
 */
@Composable
fun HomeScreen(viewModel: VexViewModel, modifier: Modifier = Modifier) {
    // Recomputed only when allCards changes. Only cards whose id starts with "POR-" and whose
    // collectorRating is "PRE" count. distinctBy keeps the first card for each match and country
    // pair, so two PRE cards for the same match and country show as one button. The result is
    // ordered by countries, then by country.
    val portraitMatches = remember(viewModel.allCards) {
        viewModel.allCards
            .filter { it.id.startsWith("POR-") && it.collectorRating == "PRE" }
            .distinctBy { it.matchId + "-" + it.country }
            .sortedWith(compareBy({ it.countries }, { it.country }))
    }
    // One entry per matchId among the "REG-" cards, keeping the first card seen. The sort parses
    // each date with the "EEE d MMM" pattern, for example "Sat 13 Jun". That pattern has no year,
    // so the order comes from the month and day alone.
    val regularMatchCards = remember(viewModel.allCards) {
        viewModel.allCards
            .filter { it.id.startsWith("REG-") }
            .distinctBy { it.matchId }
            .sortedBy { SimpleDateFormat("EEE d MMM", Locale.US).parse(it.date) }
    }

    // Finds the first "POR-" card that has the same match and country as the chosen card and the
    // given rating. If no card matches, it returns the fixed id shown, so the Detail screen always
    // gets an id.
    fun portraitIdFor(choice: VexCard, state: String): String {
        return viewModel.allCards.firstOrNull { card ->
            card.id.startsWith("POR-") &&
                card.matchId == choice.matchId &&
                card.country == choice.country &&
                card.collectorRating == state
        }?.id ?: "POR-REG-01-PORTUGAL-PRE"
    }

    Box(modifier = modifier.fillMaxSize().background(VexBlack)) {
        // Geometric grid pattern in background
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The grid spacing is fixed in dp and converted to pixels, so the number of lines
            // depends on screen density. For example, at a density of 2.75 the spacing is 275 px,
            // and a 1080 px wide canvas gets vertical lines at 0, 275, 550 and 825.
            val lineSpacing = 100.dp.toPx()

            // Draw a sleek grid-like background
            var x = 0f
            // The strict less-than means no line is drawn on the far edge when the width is an
            // exact multiple of the spacing.
            while (x < w) {
                drawLine(
                    color = VexLine.copy(alpha = 0.15f),
                    start = Offset(x, 0f),
                    end = Offset(x, h),
                    strokeWidth = 1f
                )
                x += lineSpacing
            }
            // Same stepping as the vertical lines, starting at the top edge.
            var y = 0f
            while (y < h) {
                drawLine(
                    color = VexLine.copy(alpha = 0.15f),
                    start = Offset(0f, y),
                    end = Offset(w, y),
                    strokeWidth = 1f
                )
                y += lineSpacing
            }
            
            // Diagonal accent lines
            drawLine(
                color = VexRed.copy(alpha = 0.12f),
                start = Offset(0f, h * 0.1f),
                end = Offset(w, h * 0.18f),
                strokeWidth = 3f
            )
            // This second, fainter line runs two percent of the height below the first, so the
            // pair slopes together at any screen size.
            drawLine(
                color = VexRedDeep.copy(alpha = 0.08f),
                start = Offset(0f, h * 0.12f),
                end = Offset(w, h * 0.20f),
                strokeWidth = 1f
            )
            
            // Bottom-left corner accent line
            drawLine(
                color = VexLine.copy(alpha = 0.3f),
                start = Offset(0f, h - 80.dp.toPx()),
                end = Offset(w * 0.4f, h),
                strokeWidth = 2f
            )
        }

        // The system-bar padding is applied before verticalScroll, so the scrolling area stays
        // clear of the status and navigation bars. The 16/18 dp padding comes after it, so it pads
        // the scrolled content itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header with tag, wordmark and intro text
            Column(
                modifier = Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header tag
                Box(
                    modifier = Modifier
                        .border(1.dp, VexRed, CutCornerShape(4.dp))
                        .background(VexRedGlow)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "COUNTRY FAN CARD",
                        color = VexRed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))

                // The width is 48 percent of the column, and aspectRatio derives the height from
                // that width.
                Image(
                    painter = painterResource(id = R.drawable.vexstars_wordmark_stacked),
                    contentDescription = "VexStars",
                    modifier = Modifier
                        .fillMaxWidth(0.48f)
                        .aspectRatio(1.5447761f),
                    contentScale = ContentScale.Fit
                )

                // A 160 by 3 dp divider whose gradient fades from transparent to VexRedDeep and
                // back.
                Box(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .width(160.dp)
                        .height(3.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, VexRedDeep, Color.Transparent)
                            )
                        )
                )

                Text(
                    text = "Choose your country first. Then take a selfie and VexStars creates your match identity card.",
                    color = VexSilver,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each section is shown only when its list has entries. The request button depends
                // on the same check, so it appears only when the portrait section does.
                if (portraitMatches.isNotEmpty()) {
                    // The state "PRE" passed here does two jobs. It builds the section and button
                    // test tags, and portraitIdFor uses it again to pick the card id that is
                    // opened.
                    PortraitStateSection(
                        title = "PICK COUNTRY",
                        subtitle = "THEN TAKE SELFIE",
                        state = "PRE",
                        choices = portraitMatches,
                        accentColor = VexAmber,
                        onCountryClick = { choice ->
                            viewModel.navigateTo(Screen.Detail(portraitIdFor(choice, "PRE")))
                        }
                    )
                    CountryRequestButton()
                }

                // Unlike portrait choices, a regular match choice opens its own id directly, with
                // no second lookup.
                if (regularMatchCards.isNotEmpty()) {
                    RegularMatchSection(
                        title = "FREE MATCH CARDS",
                        subtitle = "2 ROBOT TEAM CARD",
                        choices = regularMatchCards,
                        accentColor = VexRed,
                        onMatchClick = { choice ->
                            viewModel.navigateTo(Screen.Detail(choice.id))
                        }
                    )
                }

                // Button to Vault
                Button(
                    onClick = { viewModel.navigateTo(Screen.Vault) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("my_vault_button"),
                    shape = CutCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VexRed,
                        contentColor = VexWhite
                    )
                ) {
                    Text(
                        text = "OPEN MY IDENTITY VAULT",
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.5.sp,
                        fontSize = 13.sp
                    )
                }
            }

            // Footer disclaimers
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                // The icon and the label are centred together as one row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "Disclaimer Icon",
                        tint = VexSoftSilver,
                        modifier = Modifier.size(13.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Unofficial Fan Project • Match Identity Vault",
                        color = VexSoftSilver,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "No vetting. No betting. No real player likenesses. No crypto wallet connection.",
                    color = VexSoftSilver.copy(alpha = 0.61f),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Shows regular match cards in a bordered panel. It has a header with the title, the subtitle and
 * a match count, then a grid of three buttons per row. It only reports the clicked card through
 * onMatchClick and leaves navigation to the caller.
 */
@Composable
private fun RegularMatchSection(
    title: String,
    subtitle: String,
    choices: List<VexCard>,
    accentColor: Color,
    onMatchClick: (VexCard) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, accentColor.copy(alpha = 0.72f), CutCornerShape(8.dp))
            .background(VexPanel)
            .padding(10.dp)
            .testTag("regular_match_card_section"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    text = title,
                    color = accentColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.2.sp
                )
                Text(
                    text = subtitle,
                    color = VexSoftSilver,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The count is the size of the deduplicated list, so it shows one per distinct matchId
            // and not the raw number of cards.
            Text(
                text = "${choices.size} MATCHES",
                color = VexSoftSilver,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black
            )
        }

        // chunked(3) splits the choices into rows of at most three. For example, seven choices
        // become rows of 3, 3 and 1.
        choices.chunked(3).forEach { rowChoices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChoices.forEach { choice ->
                    MatchChoiceButton(
                        card = choice,
                        onClick = { onMatchClick(choice) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pads a short last row with weighted spacers. A single button in the last row
                // still takes one third of the width instead of stretching across the whole row.
                repeat(3 - rowChoices.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The same panel and three-per-row grid as RegularMatchSection, but for country choices. Here
 * state also feeds into the test tags of the section and of each button.
 */
@Composable
private fun PortraitStateSection(
    title: String,
    subtitle: String,
    state: String,
    choices: List<VexCard>,
    accentColor: Color,
    onCountryClick: (VexCard) -> Unit
) {
    // With state "PRE" this tag becomes "portrait_pre_country_section".
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, accentColor.copy(alpha = 0.72f), CutCornerShape(8.dp))
            .background(VexPanel)
            .padding(10.dp)
            .testTag("portrait_${state.lowercase()}_country_section"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    text = title,
                    color = accentColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.2.sp
                )
                Text(
                    text = subtitle,
                    color = VexSoftSilver,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Counts the entries after deduplication by match and country, so the same country in
            // two matches counts twice.
            Text(
                text = "${choices.size} TEAMS",
                color = VexSoftSilver,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black
            )
        }

        // Row building is the same as in RegularMatchSection. Each button also gets state, which
        // it uses only for its test tag.
        choices.chunked(3).forEach { rowChoices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChoices.forEach { choice ->
                TeamChoiceButton(
                    card = choice,
                    state = state,
                    onClick = { onCountryClick(choice) },
                    modifier = Modifier.weight(1f)
                )
                }
                // Fills the missing slots so the last row's buttons keep the same width as full
                // rows.
                repeat(3 - rowChoices.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Opens an email draft asking for a new country, or shows a toast when the draft can't be started.
 */
@Composable
private fun CountryRequestButton() {
    val context = LocalContext.current
    // The context is read during composition, because LocalContext.current can't be read inside
    // the onClick lambda.
    OutlinedButton(
        onClick = {
            val subject = Uri.encode("VexStars country request")
            val body = Uri.encode("I want to request this country for a VexStars AI fan card: ")
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:requests@mail.example?subject=$subject&body=$body"))
            runCatching { context.startActivity(intent) }.onFailure {
                Toast.makeText(context, "No email app found. Contact support to request your country.", Toast.LENGTH_SHORT).show()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .testTag("request_country_button"),
        shape = CutCornerShape(6.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = VexDeepBlack,
            contentColor = VexWhite
        ),
        border = BorderStroke(1.dp, VexSoftSilver.copy(alpha = 0.72f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = "REQUEST YOUR COUNTRY",
            fontWeight = FontWeight.Black,
            letterSpacing = 1.0.sp,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A compact button for one regular match. It shows the card's flag and the short code from
 * matchCode, and its border uses the card's own auraColor.
 */
@Composable
private fun MatchChoiceButton(card: VexCard, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .height(38.dp)
            .testTag("regular_match_choice_${card.matchId.lowercase().replace("-", "_")}"),
        shape = CutCornerShape(6.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = VexDeepBlack,
            contentColor = VexWhite
        ),
        border = BorderStroke(1.dp, card.auraColor.copy(alpha = 0.86f)),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 3.dp)
    ) {
        Text(
            text = "${card.flagEmoji} ${matchCode(card)}",
            color = VexSilver,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Turns a "Team vs Team" string into a short label. If there is no " vs " separator, it returns
 * the whole countries string in upper case.
 */
private fun matchCode(card: VexCard): String {
    // The split ignores case and stops after the first separator. "Argentina vs Cabo Verde" gives
    // two parts, and "A vs B vs C" gives "A" and "B vs C".
    val teams = card.countries.split(" vs ", ignoreCase = true, limit = 2)
    // Worked case: "Argentina vs Cabo Verde" becomes "ARG v CPV". The label uses a lowercase "v",
    // unlike the source's "vs".
    return if (teams.size == 2) "${teamCode(teams[0])} v ${teamCode(teams[1])}" else card.countries.uppercase()
}

/**
 * Trims the name first, so spaces around the split don't matter. Five names map to fixed codes.
 * Any other name is cut to its first three characters and upper-cased, so "Brazil" becomes "BRA",
 * and a shorter name is kept whole.
 */
private fun teamCode(team: String): String = when (team.trim()) {
    "Netherlands" -> "NED"
    "Argentina" -> "ARG"
    "Cabo Verde" -> "CPV"
    "South Africa" -> "RSA"
    "Paraguay" -> "PAR"
    else -> team.trim().take(3).uppercase()
}

/**
 * A compact button for one portrait country. It shows the flag and the country name in upper case,
 * with a border in the card's auraColor.
 */
@Composable
private fun TeamChoiceButton(card: VexCard, state: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .height(38.dp)
            .testTag("team_choice_${state.lowercase()}_${card.country.lowercase().replace(" ", "_")}"),
        shape = CutCornerShape(6.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = VexDeepBlack,
            contentColor = VexWhite
        ),
        border = BorderStroke(1.dp, card.auraColor.copy(alpha = 0.86f)),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 3.dp)
    ) {
        // The label is limited to one line and ends in an ellipsis when too long, so long country
        // names don't make the 38 dp button grow.
        Text(
            text = "${card.flagEmoji} ${card.country.uppercase()}",
            color = VexSilver,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
