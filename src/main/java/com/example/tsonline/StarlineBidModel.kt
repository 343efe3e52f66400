/*
 * Immutable record of one bid, with all nine fields kept as plain strings.
 */
package com.example.tsonline

data class StarlineBidModel(
    val playTime: String,
    val type: String,
    val num: String,
    val amount: String,
    val before: String,
    val after: String,
    val win: String,
    val status: String,
    val date: String
)
