/*
 * Bundles a nullable uri, a usedAi flag and a message string.
 */
package com.example.ui.screens

data class V2PortraitResult(
    val uri: String?,
    val usedAi: Boolean,
    val message: String
)
