/*
 * Holds an order's id and checkout URL, either possibly null, plus a message.
 */
package com.example.ui.screens

data class PaidCardOrderResult(
    val orderId: String?,
    val checkoutUrl: String?,
    val message: String
)
