/*
 * Maps a country name and a card state to a drawable resource id for a portrait template. The
 * state is first folded into three values. Then the trimmed, lowercased country picks a block that
 * returns that country's LIVE, FINAL or pre-match drawable. Countries with no branch fall back to
 * the Mexico drawables, so the function never throws and always returns some resource id.
 */
package com.example.ui.screens

import com.example.R

/**
 * Returns an R.drawable id and rejects no input. Example: (" Cape Verde ", "LIVE") trims and
 * lowercases to "cape verde" and returns portrait_cabo_verde_live, while ("Peru", "FINAL") matches
 * no branch and returns portrait_mexico_final.
 */
fun portraitTemplateRes(country: String, cardState: String): Int {
    // Only exact, case-sensitive "LIVE" and "FINAL" pass through. Anything else, such as "live" or
    // "HALFTIME", becomes "PRE-MATCH", which the inner when blocks reach only through their else
    // branch.
    val state = when (cardState) {
        "LIVE" -> "LIVE"
        "FINAL" -> "FINAL"
        else -> "PRE-MATCH"
    }

    // Matching ignores case and surrounding spaces but not inner ones, so "United  States" with
    // two spaces misses and falls back. Several spellings share one block, such as the three USA
    // forms and Cabo or Cape Verde. Portugal, Norway and Belgium return their pre drawable for
    // every state. The final else supplies the Mexico set for any other country.
    return when (country.trim().lowercase()) {
        "mexico" -> when (state) {
            "LIVE" -> R.drawable.portrait_mexico_live
            "FINAL" -> R.drawable.portrait_mexico_final
            else -> R.drawable.portrait_mexico_pre
        }

        "united states", "usa", "united states of america" -> when (state) {
            "LIVE" -> R.drawable.portrait_usa_live
            "FINAL" -> R.drawable.portrait_usa_final
            else -> R.drawable.portrait_usa_pre
        }

        "argentina" -> when (state) {
            "LIVE" -> R.drawable.portrait_argentina_live
            "FINAL" -> R.drawable.portrait_argentina_final
            else -> R.drawable.portrait_argentina_pre
        }

        "cabo verde", "cape verde" -> when (state) {
            "LIVE" -> R.drawable.portrait_cabo_verde_live
            "FINAL" -> R.drawable.portrait_cabo_verde_final
            else -> R.drawable.portrait_cabo_verde_pre
        }

        "england" -> when (state) {
            "LIVE" -> R.drawable.portrait_england_live
            "FINAL" -> R.drawable.portrait_england_final
            else -> R.drawable.portrait_england_pre
        }

        "spain" -> when (state) {
            "LIVE" -> R.drawable.portrait_spain_live
            "FINAL" -> R.drawable.portrait_spain_final
            else -> R.drawable.portrait_spain_pre
        }

        "france" -> when (state) {
            "LIVE" -> R.drawable.portrait_france_live
            "FINAL" -> R.drawable.portrait_france_final
            else -> R.drawable.portrait_france_pre
        }

        "brazil" -> when (state) {
            "LIVE" -> R.drawable.portrait_brazil_live
            "FINAL" -> R.drawable.portrait_brazil_final
            else -> R.drawable.portrait_brazil_pre
        }

        "japan" -> when (state) {
            "LIVE" -> R.drawable.portrait_japan_live
            "FINAL" -> R.drawable.portrait_japan_final
            else -> R.drawable.portrait_japan_pre
        }

        "paraguay" -> when (state) {
            "LIVE" -> R.drawable.portrait_paraguay_live
            "FINAL" -> R.drawable.portrait_paraguay_final
            else -> R.drawable.portrait_paraguay_pre
        }

        "morocco" -> when (state) {
            "LIVE" -> R.drawable.portrait_morocco_live
            "FINAL" -> R.drawable.portrait_morocco_final
            else -> R.drawable.portrait_morocco_pre
        }

        "ghana" -> when (state) {
            "LIVE" -> R.drawable.portrait_ghana_live
            "FINAL" -> R.drawable.portrait_ghana_final
            else -> R.drawable.portrait_ghana_pre
        }

        "south africa" -> when (state) {
            "LIVE" -> R.drawable.portrait_south_africa_live
            "FINAL" -> R.drawable.portrait_south_africa_final
            else -> R.drawable.portrait_south_africa_pre
        }

        "netherlands" -> when (state) {
            "LIVE" -> R.drawable.portrait_netherlands_live
            "FINAL" -> R.drawable.portrait_netherlands_final
            else -> R.drawable.portrait_netherlands_pre
        }

        "algeria" -> when (state) {
            "LIVE" -> R.drawable.portrait_algeria_live
            "FINAL" -> R.drawable.portrait_algeria_final
            else -> R.drawable.portrait_algeria_pre
        }

        "portugal" -> when (state) {
            "LIVE" -> R.drawable.portrait_portugal_pre
            "FINAL" -> R.drawable.portrait_portugal_pre
            else -> R.drawable.portrait_portugal_pre
        }

        "norway" -> when (state) {
            "LIVE" -> R.drawable.portrait_norway_pre
            "FINAL" -> R.drawable.portrait_norway_pre
            else -> R.drawable.portrait_norway_pre
        }

        "senegal" -> when (state) {
            "LIVE" -> R.drawable.portrait_senegal_live
            "FINAL" -> R.drawable.portrait_senegal_final
            else -> R.drawable.portrait_senegal_pre
        }

        "belgium" -> when (state) {
            "LIVE" -> R.drawable.portrait_belgium_pre
            "FINAL" -> R.drawable.portrait_belgium_pre
            else -> R.drawable.portrait_belgium_pre
        }

        else -> when (state) {
            "LIVE" -> R.drawable.portrait_mexico_live
            "FINAL" -> R.drawable.portrait_mexico_final
            else -> R.drawable.portrait_mexico_pre
        }
    }
}
