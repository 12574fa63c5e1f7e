/*
 * Defines the app palette as ARGB colors: dark surfaces, light text tones, and red and amber
 * accents.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val VexBlack = Color(0xFF030305)
val VexDeepBlack = Color(0xFF000000)
val VexGraphiteDark = Color(0xFF101114)
val VexGraphiteLight = Color(0xFF17191D)
val VexPanel = Color(0xFF0B0C0F)

val VexWhite = Color(0xFFF7F7F2)
val VexSilver = Color(0xFFC8CCD2)
val VexSoftSilver = Color(0xFF9EA4AD)
val VexLine = Color(0xFF2B2E35)

val VexRed = Color(0xFFFF1138)
val VexRedDeep = Color(0xFFC90828)
/**
 * Same red as VexRed at alpha 0x22, so it only tints what lies beneath.
 */
val VexRedGlow = Color(0x22FF1138)
val VexAmber = Color(0xFFFFB02E)
