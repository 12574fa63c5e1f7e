/*
 * Result of checking a capture, with a title and per-check pass flags.
 */
package com.example.ui.screens

internal data class CaptureQuality(
    val passed: Boolean,
    val title: String,
    val checks: List<Pair<String, Boolean>>
)
