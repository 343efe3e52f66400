/*
 * Holds one past jackpot result as two plain strings, its time and its result.
 */
package com.example.tsonline

data class JackpotHistoryModel(
    val time: String,
    val result: String
)
