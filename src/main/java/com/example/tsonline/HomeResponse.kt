/*
 * Immutable holder for a server reply: status, message and market entries.
 */
package com.example.tsonline

data class HomeResponse(
    val status: String,
    val msg: String,
    val data: List<MarketModel>
)
