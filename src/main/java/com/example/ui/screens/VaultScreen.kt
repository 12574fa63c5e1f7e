/*
 * Builds three pages on one frame: the vault list, the locked-vault notice, and VexBackPage, the
 * frame itself. The vault list filters the view model's allCards by the collected claimed ids, so
 * it keeps catalogue order rather than claim order. Each row opens that card's Detail. Every back
 * arrow calls navigateBack, the same call system back makes in MainActivity. VexBackPage is
 * internal so other screens in the module, DetailScreen among them, get the same header and
 * scrolling column.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.Screen
import com.example.ui.VexViewModel
import com.example.ui.theme.VexAmber
import com.example.ui.theme.VexBlack
import com.example.ui.theme.VexLine
import com.example.ui.theme.VexPanel
import com.example.ui.theme.VexRed
import com.example.ui.theme.VexSoftSilver
import com.example.ui.theme.VexWhite
import java.util.Locale

/** The claimed cards, each opening its Detail, and the way on to the Explorer. */
@Composable
fun VaultScreen(viewModel: VexViewModel, modifier: Modifier = Modifier) {
    val claimedIds by viewModel.claimedCardIds.collectAsState()
    // The filter walks allCards, so a claimed id with no catalogue card is simply not listed. With
    // claimed {REG-01, X} and X unknown, only REG-01 shows.
    val vaultCards = viewModel.allCards.filter { claimedIds.contains(it.id) }

    VexBackPage(title = "MY IDENTITY VAULT", backTag = "vault_back_button", onBack = { viewModel.navigateBack() }, modifier = modifier) {
        // The empty message sits above the Explorer button, which is still drawn, so an empty
        // vault still leads to a place to claim cards.
        if (vaultCards.isEmpty()) {
            Text(text = "YOUR VAULT IS EMPTY. SAVE A CARD TO KEEP IT HERE.", color = VexSoftSilver, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        vaultCards.forEach { card ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, VexLine, CutCornerShape(8.dp))
                    .background(VexPanel)
                    .clickable { viewModel.navigateTo(Screen.Detail(card.id)) }
                    .padding(12.dp)
                    .testTag("vault_card_${card.id}"),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The flag emoji and the upper-cased name go on the left, and the id, in amber, is
                // pushed right by SpaceBetween.
                Text(text = "${card.flagEmoji} ${card.name.uppercase(Locale.ROOT)}", color = VexWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(text = card.id, color = VexAmber, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Pushes Explorer on top of the vault, so back from Explorer returns to this list.
        Button(
            onClick = { viewModel.navigateTo(Screen.Explorer) },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .testTag("vault_explorer_button"),
            shape = CutCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VexRed, contentColor = VexWhite)
        ) {
            Text("EXPLORE MATCH CARDS", fontWeight = FontWeight.Black, letterSpacing = 1.5.sp, fontSize = 13.sp)
        }
    }
}

/** Shown when the Explorer is asked to claim a card whose vault takes no claims. */
@Composable
fun ErrorVaultScreen(viewModel: VexViewModel, modifier: Modifier = Modifier) {
    // The page offers nothing but the way back.
    VexBackPage(title = "VAULT LOCKED", backTag = "error_vault_back_button", onBack = { viewModel.navigateBack() }, modifier = modifier) {
        Text(text = "THIS CARD CAN'T BE CLAIMED INTO YOUR VAULT.", color = VexRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A scrolling page of the Vex screens under a back arrow and a title. */
@Composable
internal fun VexBackPage(
    title: String,
    backTag: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. The background comes before the insets so black is painted
    // under the system bars, and the insets keep content off those bars. verticalScroll comes
    // before padding, so the 16dp sits inside the scrolled content and moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(VexBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag(backTag)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = VexWhite)
            }
            Text(text = title, color = VexWhite, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        }
        // Runs in this Column's scope, so callers' items stack under the header and scroll with
        // it.
        content()
    }
}
