/*
 * Holds one bid history row as display text, which BidAdapter binds into a list row.
 */
package com.example.tsonline

data class BidModel(
    val market: String,
    val type: String,
    val session: String,
    val num: String,
    val amount: String,
    val before: String,
    val after: String,
    val win: String,
    val status: String,
    val date: String
)
