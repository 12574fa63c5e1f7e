/*
 * Draws one card as a bitmap and puts the vault, selfie, share and download actions under it. The
 * view model's claimed ids decide the claim state. The card data is the view model's stored custom
 * data, with the profile's display name filled in when no owner is stored and a just-accepted
 * guided selfie laid over the stored one. One remembered bitmap is made from that data and feeds
 * the Image, the share and the download, so all three always show the same picture.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.Screen
import com.example.ui.VexViewModel
import com.example.ui.theme.VexPanel
import com.example.ui.theme.VexRed
import com.example.ui.theme.VexWhite
import java.util.Locale

/**
 * One card as CardExportHelper draws it: REG- cards as their artwork, every other card as its
 * portrait template with the stored custom data, the owner's display name and any accepted selfie.
 */
@Composable
fun DetailScreen(cardId: String, viewModel: VexViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val claimedIds by viewModel.claimedCardIds.collectAsState()
    val profile by viewModel.userProfile.collectAsState()
    // Recomputed on each composition from the collected set, so the vault button's label and
    // colour flip as soon as the claimed ids change.
    val isClaimed = claimedIds.contains(cardId)
    // Only the front of the id is checked. REG-03 counts as regular, but POR-REG-02-NORWAY-PRE
    // does not.
    val isRegular = cardId.startsWith("REG-")
    // An accepted guided selfie is handed over once, when Detail comes back from the scan.
    val selfiePath = remember(cardId) { viewModel.consumeGuidedSelfie(cardId) }
    // Read again when the claim changes, so the drawn card follows the vault id and timestamp.
    val cardData = remember(cardId, isClaimed, profile) {
        // A blank stored owner takes the profile name, so a stored "" with display name "Sam Fan"
        // draws "Sam Fan". A fresh selfie path replaces the stored uri, and a null one keeps it.
        val stored = viewModel.getCustomCardData(cardId)
        stored.copy(
            ownerName = stored.ownerName.ifBlank { profile.displayName },
            selfieUri = selfiePath ?: stored.selfieUri
        )
    }
    // Keyed on the merged data, so a claim, a profile change or a new selfie redraws the card.
    // Regular cards ignore the data when drawn but are still redrawn when it changes.
    val cardBitmap = remember(cardData) {
        if (isRegular) CardExportHelper.renderRegularCardToBitmap(context, cardId)
        else CardExportHelper.renderCardToBitmap(context, cardData)
    }

    // Uses the catalogue name when getCardById finds the card, and the raw id otherwise.
    // Upper-casing uses Locale.ROOT, so no locale-specific casing rules apply.
    VexBackPage(
        title = (viewModel.getCardById(cardId)?.name ?: cardId).uppercase(Locale.ROOT),
        backTag = "detail_back_button",
        onBack = { viewModel.navigateBack() },
        modifier = modifier
    ) {
        Image(
            bitmap = cardBitmap.asImageBitmap(),
            contentDescription = if (cardData.selfieUri.isNullOrBlank()) "Card $cardId" else "Card $cardId with photo",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(cardBitmap.width.toFloat() / cardBitmap.height)
                .testTag("detail_card_image"),
            contentScale = ContentScale.Fit
        )
        DetailButton(
            text = if (isClaimed) "REMOVE FROM VAULT" else "SAVE TO VAULT",
            tag = "detail_vault_button",
            containerColor = if (isClaimed) VexPanel else VexRed
        ) {
            // Saving passes the same merged data that is drawn, owner fallback and selfie
            // included, not the raw stored copy.
            if (isClaimed) viewModel.unclaimCard(cardId) else viewModel.saveAndClaimCustomCardData(cardId, cardData)
        }
        if (!isRegular) {
            // Only portrait cards get the scan. Detail is left on the stack, so back returns here.
            DetailButton("TAKE SELFIE", "detail_selfie_button") { viewModel.navigateTo(Screen.GuidedCapture(cardId)) }
        }
        DetailButton("SHARE", "detail_share_button") {
            // Share and download reuse the bitmap already drawn rather than rendering again.
            CardExportHelper.shareCardImage(context, cardBitmap, cardData.editionId)
        }
        DetailButton("DOWNLOAD", "detail_download_button") {
            CardExportHelper.saveCardImageToPictures(context, cardBitmap, cardData.editionId)
        }
    }
}

@Composable
private fun DetailButton(text: String, tag: String, containerColor: Color = VexPanel, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .testTag(tag),
        shape = CutCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = VexWhite)
    ) {
        Text(text, fontWeight = FontWeight.Black, letterSpacing = 1.sp, fontSize = 13.sp)
    }
}
