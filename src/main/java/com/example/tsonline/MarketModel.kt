/*
 * Holds one market's name, result, open and close times, open flag, status and contact numbers.
 */
package com.example.tsonline

data class MarketModel(
    val id: String,
    val name: String,
    val result: String,
    val open_time: String,
    val close_time: String,
    val is_open: Boolean,
    val status: String,
    val call_no: String,
    val whatsapp_no: String
)
