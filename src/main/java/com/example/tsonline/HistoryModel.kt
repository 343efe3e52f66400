/*
 * Holds one history entry as a time string and a result string.
 */
package com.example.tsonline

data class HistoryModel(
    val time: String,
    val result: String
)
