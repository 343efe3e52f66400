/*
 * Holds one row of result history: a market name and its result.
 */
package com.example.tsonline

data class MarketResultModel(
    val marketName: String,
    val resultValue: String
)
