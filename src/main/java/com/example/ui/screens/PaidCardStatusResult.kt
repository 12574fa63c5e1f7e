/*
 * Paid card status: nullable uri, ready flag, message, and an order id defaulting to null.
 */
package com.example.ui.screens

data class PaidCardStatusResult(
    val uri: String?,
    val ready: Boolean,
    val message: String,
    val orderId: String? = null
)
