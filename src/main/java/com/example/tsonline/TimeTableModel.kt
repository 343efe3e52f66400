/*
 * Immutable time-table row holding a market name and its open and close times as text.
 */
package com.example.tsonline

data class TimeTableModel(
    val name: String,
    val open: String,
    val close: String
)
