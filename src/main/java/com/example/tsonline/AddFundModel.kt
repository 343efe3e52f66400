/*
 * Holds one wallet fund entry as text, with balances before and after.
 */
package com.example.tsonline

data class AddFundModel(
    val amount: String,
    val type: String,
    val status: String,
    val before: String,
    val after: String,
    val date: String
)
