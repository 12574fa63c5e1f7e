/*
 * Shows a searchable grid of cards and turns a tap on a card into either a claim or a move to an
 * error screen. ExplorerScreen keeps the search text and the chosen rarity chip as local Compose
 * state. On each recomposition it filters viewModel.allCards into filteredCards and also reads the
 * claimed id set from the view model. Each grid cell is drawn by VexCardGridItem, which receives
 * the card, a claimed flag worked out from that set, and a click callback. Typing or tapping a
 * chip changes state, which triggers a recomposition and refilters the list; nothing is cached
 * between passes.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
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
import com.example.ui.theme.VexGraphiteDark
import com.example.ui.theme.VexGraphiteLight
import com.example.ui.theme.VexLine
import com.example.ui.theme.VexPanel
import com.example.ui.theme.VexRed
import com.example.ui.theme.VexRedGlow
import com.example.ui.theme.VexSilver
import com.example.ui.theme.VexSoftSilver
import com.example.ui.theme.VexWhite
import java.util.Locale

/**
 * The only inputs are the view model and a modifier. Search and filter state live here, so they
 * reset whenever this composable leaves the composition; remember does not survive a configuration
 * change the way rememberSaveable would.
 */
@Composable
fun ExplorerScreen(viewModel: VexViewModel, modifier: Modifier = Modifier) {
    // An empty query matches every card, because String.contains("") is true for any string.
    var searchQuery by remember { mutableStateOf("") }
    // The value must equal one of the chip labels below for a chip to show as selected; "All"
    // turns off rarity filtering.
    var selectedRarityFilter by remember { mutableStateOf("All") }
    // Collected as Compose state so that claiming a card recomposes the grid and flips its footer
    // to the claimed label.
    val claimedIds by viewModel.claimedCardIds.collectAsState()

    // Filter all cards based on search and filter parameters
    val filteredCards = viewModel.allCards.filter { card ->
        card.id.startsWith("REG-")
    }.filter { card ->
        val matchesSearch = card.name.contains(searchQuery, ignoreCase = true) ||
                card.country.contains(searchQuery, ignoreCase = true) ||
                card.role.contains(searchQuery, ignoreCase = true) ||
                card.countries.contains(searchQuery, ignoreCase = true) ||
                card.status.contains(searchQuery, ignoreCase = true)
        
        // A case-insensitive comparison, so a chip labelled "Regular" also matches a card whose
        // rarity is stored as "REGULAR".
        val matchesRarity = selectedRarityFilter == "All" || card.rarity.equals(selectedRarityFilter, ignoreCase = true)

        // A card must pass both tests. For example, query "fra" with chip "Regular" keeps only
        // REG- cards whose rarity is regular and whose name, country, role, countries or status
        // contains "fra" in any case.
        matchesSearch && matchesRarity
    }

    // The Scaffold supplies the top bar, and its content lambda receives padding that must be
    // applied so the content does not slide under that bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = VexBlack,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The title and the subtitle below it are stacked in a Column, so both fit
                        // in the app bar's single title slot.
                        Text(
                            text = "GLOBAL EXPLORER",
                            color = VexWhite,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp
                        )
                        // This text is fixed; it is not computed from the size of allCards or
                        // filteredCards.
                        Text(
                            text = "Browse 400+ Competitive intercontinental cards",
                            color = VexSilver,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { viewModel.navigateBack() },
                        modifier = Modifier.testTag("explorer_back_button")
                    ) {
                        // Tapping here hands back navigation to the view model; this screen keeps
                        // no back stack of its own.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = VexWhite)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = VexBlack, titleContentColor = VexWhite)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 0.dp)
        ) {
            // Search bar to search countries / names / roles
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .testTag("search_bar"),
                placeholder = { Text("Search Name, Country, Role...", color = VexSoftSilver) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search", tint = VexSilver) },
                singleLine = true,
                shape = CutCornerShape(6.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = VexWhite,
                    unfocusedTextColor = VexSilver,
                    focusedBorderColor = VexRed,
                    unfocusedBorderColor = VexLine,
                    focusedContainerColor = VexPanel,
                    unfocusedContainerColor = VexPanel,
                    focusedLabelColor = VexRed
                )
            )

            // Rarity Filter chips row
            val rarities = listOf("All", "Regular")
            // This Row holds a single child that fills the full width, so its 8dp spacing and
            // vertical centering have no visible effect on that child's position.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The constraints scope is not read here, so this box lays out like a plain
                // full-width container.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // The chips sit side by side without wrapping, so they only fit while the
                    // labels stay few and short.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // take(4) caps the chip count at four; with the two labels defined above,
                        // both are drawn.
                        for (rarity in rarities.take(4)) {
                            // Selection is an exact, case-sensitive match against the label held
                            // in state, so only one chip is highlighted at a time.
                            val isSelected = selectedRarityFilter == rarity
                            // The order of the modifiers matters. The border and background are
                            // drawn first, then the clickable area, then the inner padding, so the
                            // touch target and the fill include the 12dp by 6dp padding around the
                            // label.
                            Box(
                                modifier = Modifier
                                    .border(
                                        width = 1.dp,
                                        color = if (isSelected) VexRed else VexLine,
                                        shape = CutCornerShape(4.dp)
                                    )
                                    .background(
                                        color = if (isSelected) VexRedGlow else VexPanel
                                    )
                                    .clickable { selectedRarityFilter = rarity }
                                    .padding(horizontal = 12.dp, vertical = 6.dp)
                                    .testTag("filter_chip_$rarity"),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only the displayed label is uppercased with Locale.ROOT. State
                                // stores the original label, so the rarity comparison still uses
                                // "Regular".
                                Text(
                                    text = rarity.uppercase(Locale.ROOT),
                                    color = if (isSelected) VexWhite else VexSoftSilver,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.5.sp
                                )
                            }
                        }
                    }
                }
            }

            // This spacer separates the chip row from the grid or from the empty-state message.
            Spacer(modifier = Modifier.height(12.dp))

            // Grid layout showing the filtered cards
            if (filteredCards.isEmpty()) {
                // weight(1f) lets this box take the space left over in the Column, which centres
                // the message in the area below the filters.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The message is chosen only by an empty filter result. It shows the same way
                    // for a search with no hits and for an empty allCards.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The heading is drawn in red so it stands out from the grey hint text
                        // below it.
                        Text(text = "NO VEXSTARS CARDS FOUND", color = VexRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // This 8dp spacer keeps the heading and the hint from touching.
                        Spacer(modifier = Modifier.height(8.dp))
                        // This hint does not change with the query or the selected chip.
                        Text(text = "Refine search parameters to find another card state.", color = VexSoftSilver, fontSize = 12.sp)
                    }
                }
            } else {
                // Adaptive(160.dp) fits as many columns as possible with each at least 160dp wide,
                // counting the 16dp gaps. On a 400dp-wide screen, the 16dp side padding leaves
                // 368dp, and (368 + 16) / (160 + 16) rounds down to 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Each item is keyed by card id, so ids must be unique within filteredCards,
                    // because lazy grids reject duplicate keys. Stable keys also keep an item's
                    // state attached to its card when filtering shifts positions.
                    items(
                        count = filteredCards.size,
                        key = { index -> filteredCards[index].id }
                    ) { index ->
                        val card = filteredCards[index]
                        // The membership check runs again for every visible item whenever the
                        // collected id set changes.
                        val isClaimed = claimedIds.contains(card.id)
                        // The click decision is made here, not inside the item, so VexCardGridItem
                        // knows nothing about vaults or navigation.
                        VexCardGridItem(
                            card = card,
                            isClaimed = isClaimed,
                            onClick = {
                                if (card.vault == "Blue Vault" || card.vault == "Star Vault") {
                                    // The vault names are compared exactly and with case, so only
                                    // these two strings lead to a claim.
                                    viewModel.claimCard(card.id)
                                } else {
                                    // Any other vault value, including one that differs only in
                                    // case, sends the user to the error screen instead of
                                    // claiming.
                                    viewModel.navigateTo(Screen.ErrorVault)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one card at a fixed 390dp height, so every cell in a grid row has the same size. The
 * layers from back to front are: the card surface, a gradient strip tinted by the aura colour,
 * then a column of header, art, name, stats and footer. The column spreads those five sections
 * across the height left after 12dp padding. Clicks are passed straight to onClick, and isClaimed
 * changes only the footer text and its colour.
 */
@Composable
fun VexCardGridItem(
    card: VexCard,
    isClaimed: Boolean,
    onClick: () -> Unit
) {
    // The border is drawn before clickable in the modifier chain, and the same
    // CutCornerShape(12.dp) is passed as the card shape so the outline follows the cut corners. An
    // exact status of "MATCH MEMORY" gives the border a half-transparent amber colour.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(390.dp)
            .border(
                width = 1.dp,
                color = if (card.status == "MATCH MEMORY") VexAmber.copy(alpha=0.5f) else VexLine,
                shape = CutCornerShape(12.dp)
            )
            .clickable { onClick() }
            .testTag("card_item_${card.id}"),
        shape = CutCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = VexPanel)
    ) {
        // Children of this Box stack in order, so the gradient strip is drawn first and the
        // content column is painted over it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Top color strip dynamically mapping aura color
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(95.dp)
                    .background(Brush.verticalGradient(listOf(card.auraColor.copy(alpha = 0.2f), Color.Transparent)))
            )
            
            // With SpaceBetween, the first section sits at the top, the last at the bottom, and
            // the leftover height is shared equally between the five sections.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Header badges row (Flag + Rarity)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The flag emoji is shown as text and sized like a glyph, at 20sp.
                    Text(text = card.flagEmoji, fontSize = 20.sp)
                    
                    // An exact rarity of "Template" switches the badge to the card's aura colour
                    // for its fill, at 15% alpha, and for its outline. Every other rarity gets
                    // neutral greys.
                    Box(
                        modifier = Modifier
                            .background(
                                if (card.rarity == "Template") card.auraColor.copy(alpha = 0.15f) else VexGraphiteLight,
                                CutCornerShape(4.dp)
                            )
                            .border(1.dp, if (card.rarity == "Template") card.auraColor else VexLine, CutCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // The badge text follows the same "Template" rule, so the text colour
                        // matches the outline.
                        Text(
                            text = card.rarity.uppercase(Locale.ROOT),
                            color = if (card.rarity == "Template") card.auraColor else VexSilver,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }

                // Card art resource picked by card id
                val cardArt = when (card.id) {
                    "REG-01" -> R.drawable.regular_card_01
                    "REG-02" -> R.drawable.regular_card_02
                    "REG-03" -> R.drawable.regular_card_03
                    "REG-04" -> R.drawable.regular_card_04
                    "REG-05" -> R.drawable.regular_card_05
                    "REG-06" -> R.drawable.regular_card_06
                    "REG-07" -> R.drawable.regular_card_07
                    "REG-08" -> R.drawable.regular_card_08
                    else -> R.drawable.regular_card_01
                }

                // The Card Artwork section
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(96.dp)
                        .height(240.dp)
                        .clip(CutCornerShape(8.dp))
                        .border(1.dp, VexLine, CutCornerShape(8.dp))
                        .background(VexGraphiteDark),
                    contentAlignment = Alignment.Center
                ) {
                    // Fit scales the artwork to fit the 96 by 240dp frame without cropping, so any
                    // leftover area shows the dark frame background. clip is applied before border
                    // and background, so everything inside stays within the cut corners.
                    Image(
                        painter = painterResource(id = cardArt),
                        contentDescription = "Card Art: ${card.name}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    
                    // Inset serial code on art
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(VexDeepBlack.copy(alpha = 0.72f))
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    ) {
                        // The serial text shows the raw card id on a dark backing that is 72%
                        // opaque. Because its box is declared after the Image, it is drawn on top
                        // of the art.
                        Text(
                            text = card.id,
                            color = VexWhite,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp
                        )
                    }
                }

                // Text tags
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The name is limited to one line and ends with an ellipsis, so long names
                    // cannot push the sections below out of the fixed height.
                    Text(
                        text = card.name,
                        color = VexWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The role line is uppercased and kept to one line with an ellipsis, for the
                    // same fixed-height reason as the name.
                    Text(
                        text = card.role.uppercase(Locale.ROOT),
                        color = VexRed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                
                // Technical Stats Mini grid
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(VexDeepBlack.copy(alpha = 0.5f), CutCornerShape(4.dp))
                        .border(1.dp, VexLine, CutCornerShape(4.dp))
                        .padding(start = 6.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The four stat columns are spread edge to edge by SpaceBetween. Each number
                    // is turned into text with string interpolation.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The INT label sits above the intelligence value.
                        Text("INT", color = VexSoftSilver, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        // The intelligence value is interpolated as it stands, with no formatting
                        // or clamping.
                        Text("${card.intelligence}", color = VexWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // The ATT column follows the same label-over-value pattern.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The ATT label sits above the attack value.
                        Text("ATT", color = VexSoftSilver, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        // The attack value is interpolated as it stands.
                        Text("${card.attack}", color = VexWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // The DEF column follows the same label-over-value pattern.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The DEF label sits above the defense value.
                        Text("DEF", color = VexSoftSilver, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        // The defense value is interpolated as it stands.
                        Text("${card.defense}", color = VexWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // The SPD column is the last, so SpaceBetween places it at the right edge.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The SPD label sits above the speed value.
                        Text("SPD", color = VexSoftSilver, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        // The speed value is interpolated as it stands.
                        Text("${card.speed}", color = VexWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Footer status & origin
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The country is uppercased with Locale.ROOT, so the result does not depend on
                    // the device language.
                    Text(
                        text = card.country.uppercase(Locale.ROOT),
                        color = VexSoftSilver,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // The claimed state takes precedence: a claimed card shows "IN VAULT" in amber
                    // and hides its status, while an unclaimed card shows its status in red.
                    Text(
                        text = if (isClaimed) "IN VAULT" else card.status,
                        color = if (isClaimed) VexAmber else VexRed,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}
