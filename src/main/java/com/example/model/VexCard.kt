/*
 * Holds one card's display and match data as an immutable value: text fields, four integer stats,
 * a Compose aura color and a list of highlights.
 */
package com.example.model

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, two cards are equal when all fields match; vault and imageUrl have defaults,
 * so callers may leave them out.
 */
data class VexCard(
    val id: String,
    val name: String,
    val country: String,
    val rarity: String,
    val role: String,
    val collectorRating: String,
    val forecast: String,
    val attack: Int,
    val defense: Int,
    val intelligence: Int,
    val speed: Int,
    val flagEmoji: String,
    val auraColor: Color,
    val matchId: String,
    val countries: String,
    val date: String,
    val status: String,
    val highlights: List<String>,
    val vault: String = "",
    val imageUrl: String? = null
)
