/*
 * Carries everything drawn on one card as an immutable value; because every property has a
 * default, a no-argument call yields a complete pre-match sample card.
 */
package com.example.model

/**
 * Only selfieUri and savedTimestamp are nullable; scores are strings defaulting to "-", not
 * numbers.
 */
data class CustomCardData(
    val ownerName: String = "SAM RIVERA",
    val ownerEmail: String = "",
    val vaultId: String = "OWNER #0042",
    val selfieUri: String? = null,
    val editionId: String = "0042/250",
    val matchId: String = "MATCH-2026-POR-ESP",
    val matchName: String = "PORTUGAL vs SPAIN",
    val eventPlace: String = "ROUND OF 16",
    val eventDate: String = "MON 6 JUL",
    val eventTime: String = "21:00",
    val timezone: String = "LOCAL",
    val cardState: String = "PRE-MATCH",
    val scoreHome: String = "-",
    val scoreAway: String = "-",
    val winnerStamp: String = "",
    val teamCountry: String = "",
    val cardType: String = "portrait",
    val savedTimestamp: String? = null,
    val portraitZoom: Float = 1.0f,
    val portraitOffsetX: Float = 0f,
    val portraitOffsetY: Float = 0f
)
