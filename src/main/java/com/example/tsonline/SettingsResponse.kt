/*
 * Holds six server setting values, each kept as a String.
 */
package com.example.tsonline

data class SettingsResponse(
    val status: String,
    val whatsapp: String,
    val call: String,
    val min_add_amount: String,
    val max_add_point: String,
    val withdraw_content: String
)
