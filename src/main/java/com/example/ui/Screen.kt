/*
 * Lists the navigation destinations; Detail and GuidedCapture carry the card id they show.
 */
package com.example.ui

sealed class Screen {
    object Home : Screen()
    object Website : Screen()
    object Vault : Screen()
    object Explorer : Screen()
    object ErrorVault : Screen()
    data class Detail(val cardId: String) : Screen()
    data class GuidedCapture(val cardId: String) : Screen()
}
