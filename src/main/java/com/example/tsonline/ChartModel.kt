/*
 * One chart row: a date range and seven daily value strings.
 */
package com.example.tsonline

data class ChartModel(
    val date_range: String,
    val Mon: String,
    val Tue: String,
    val Wed: String,
    val Thu: String,
    val Fri: String,
    val Sat: String,
    val Sun: String
)
