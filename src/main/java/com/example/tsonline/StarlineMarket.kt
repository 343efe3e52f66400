/*
 * Immutable record of one market: id, time and result strings plus an open flag.
 */
package com.example.tsonline

data class StarlineMarket(
    val id: String,
    val time: String,
    val result: String,
    val isOpen: Boolean
)
