/*
 * Immutable record of one jackpot market's id, time, result and open flag.
 */
package com.example.tsonline

data class JackpotMarket(
    val id: String,
    val time: String,
    val result: String,
    val isOpen: Boolean
)
