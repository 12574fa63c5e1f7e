/*
 * Holds a rectangle as float left and top offsets plus a width and height.
 */
package com.example.ui.screens

data class PortraitPanelBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
