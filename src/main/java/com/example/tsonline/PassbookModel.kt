/*
 * One wallet transaction row; type selects the adapter's wording, and every other field is display
 * text.
 */
package com.example.tsonline

data class PassbookModel(
    val type: Int,
    val amount: String,
    val before: String,
    val after: String,
    val market: String,
    val gameType: String,
    val num: String,
    val session: String,
    val remarks: String,
    val date: String
)
